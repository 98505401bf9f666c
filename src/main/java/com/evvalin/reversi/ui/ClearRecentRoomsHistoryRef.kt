/*
 * Wraps AppViewModel.clearRecentRoomsHistory in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun clearRecentRoomsHistoryRef(viewModel: AppViewModel): () -> Unit = { viewModel.clearRecentRoomsHistory() }

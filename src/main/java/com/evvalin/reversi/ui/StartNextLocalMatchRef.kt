/*
 * Wraps AppViewModel.startNextLocalMatch in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun startNextLocalMatchRef(viewModel: AppViewModel): () -> Unit = { viewModel.startNextLocalMatch() }

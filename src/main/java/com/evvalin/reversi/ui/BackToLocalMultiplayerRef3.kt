/*
 * Wraps AppViewModel.backToLocalMultiplayer in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun backToLocalMultiplayerRef3(viewModel: AppViewModel): () -> Unit = { viewModel.backToLocalMultiplayer() }

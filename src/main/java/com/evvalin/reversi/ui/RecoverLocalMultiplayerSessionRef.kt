/*
 * Wraps AppViewModel.recoverLocalMultiplayerSession in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun recoverLocalMultiplayerSessionRef(viewModel: AppViewModel): () -> Unit = { viewModel.recoverLocalMultiplayerSession() }

/*
 * Wraps AppViewModel.stopRoomSession in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun stopRoomSessionRef2(viewModel: AppViewModel): () -> Unit = { viewModel.stopRoomSession() }

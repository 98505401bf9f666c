/*
 * Wraps AppViewModel.dismissRoomJoinChoiceDialog in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun dismissRoomJoinChoiceDialogRef(viewModel: AppViewModel): () -> Unit = { viewModel.dismissRoomJoinChoiceDialog() }

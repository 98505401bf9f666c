/*
 * Wraps AppViewModel.dismissNicknameDialog in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun dismissNicknameDialogRef(viewModel: AppViewModel): () -> Unit = { viewModel.dismissNicknameDialog() }

/*
 * Wraps AppViewModel.dismissNicknameDialog in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun dismissNicknameDialogRef2(viewModel: AppViewModel): () -> Unit = { viewModel.dismissNicknameDialog() }

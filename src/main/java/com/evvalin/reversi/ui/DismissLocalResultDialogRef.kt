/*
 * Wraps AppViewModel.dismissLocalResultDialog in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun dismissLocalResultDialogRef(viewModel: AppViewModel): () -> Unit = { viewModel.dismissLocalResultDialog() }

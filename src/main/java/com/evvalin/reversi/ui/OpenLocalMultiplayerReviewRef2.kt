/*
 * Wraps AppViewModel.openLocalMultiplayerReview in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun openLocalMultiplayerReviewRef2(viewModel: AppViewModel): () -> Unit = { viewModel.openLocalMultiplayerReview() }

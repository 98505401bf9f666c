/*
 * Wraps AppViewModel.dismissSinglePlayerDifficultyPicker in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun dismissSinglePlayerDifficultyPickerRef(viewModel: AppViewModel): () -> Unit = { viewModel.dismissSinglePlayerDifficultyPicker() }

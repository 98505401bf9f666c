/*
 * Wraps AppViewModel.backFromGamePicker in a no-argument lambda for UI callbacks.
 */
package com.evvalin.reversi.ui

internal fun backFromGamePickerRef(viewModel: AppViewModel): () -> Unit = { viewModel.backFromGamePicker() }

/*
 * Wraps the view model's openSingleGamePicker call as a parameterless callback that the UI can
 * hold and invoke.
 */
package com.evvalin.reversi.ui

class OpenSingleGamePickerAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSingleGamePicker()
    }
}

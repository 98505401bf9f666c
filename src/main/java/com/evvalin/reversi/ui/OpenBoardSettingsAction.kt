/*
 * Wraps the view model's openBoardSettings call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class OpenBoardSettingsAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openBoardSettings()
    }
}

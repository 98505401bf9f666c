/*
 * Wraps the view model's backToSettingsMenu call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class BackToSettingsMenuAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backToSettingsMenu()
    }
}

/*
 * Wraps the view model's backFromSettings call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class BackFromSettingsAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backFromSettings()
    }
}

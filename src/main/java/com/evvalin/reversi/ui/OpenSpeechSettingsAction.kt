/*
 * Wraps the view model's openSpeechSettings call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class OpenSpeechSettingsAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSpeechSettings()
    }
}

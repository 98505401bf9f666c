/*
 * Forwards the toggle's Boolean state unchanged to the view model's updateAutoSpeak setting
 * method.
 */
package com.evvalin.reversi.ui

class UpdateAutoSpeakAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateAutoSpeak(enabled)
    }
}

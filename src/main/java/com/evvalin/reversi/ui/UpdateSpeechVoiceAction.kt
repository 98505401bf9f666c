/*
 * Forwards the selected voice string unchanged to the view model's updateSpeechVoice setting
 * method.
 */
package com.evvalin.reversi.ui

class UpdateSpeechVoiceAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(voice: String) {
        viewModel.updateSpeechVoice(voice)
    }
}

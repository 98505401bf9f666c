/*
 * Forwards the selected engine string unchanged to the view model's updateSpeechEngine setting
 * method.
 */
package com.evvalin.reversi.ui

class UpdateSpeechEngineAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(engine: String) {
        viewModel.updateSpeechEngine(engine)
    }
}

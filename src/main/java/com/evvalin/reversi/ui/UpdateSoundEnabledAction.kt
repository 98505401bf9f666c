/*
 * Forwards the toggle's Boolean state unchanged to the view model's updateSoundEnabled setting
 * method.
 */
package com.evvalin.reversi.ui

class UpdateSoundEnabledAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateSoundEnabled(enabled)
    }
}

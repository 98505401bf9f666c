/*
 * Forwards the toggle's Boolean state unchanged to the view model's updateHapticEnabled setting
 * method.
 */
package com.evvalin.reversi.ui

class UpdateHapticEnabledAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateHapticEnabled(enabled)
    }
}

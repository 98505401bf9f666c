/*
 * Forwards the toggle's Boolean state unchanged to the view model's updateTtsEnabled setting
 * method.
 */
package com.evvalin.reversi.ui

class UpdateTtsEnabledAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateTtsEnabled(enabled)
    }
}

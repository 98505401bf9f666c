/*
 * Wraps the view model's continueSavedGame call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class ContinueSavedGameAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.continueSavedGame()
    }
}

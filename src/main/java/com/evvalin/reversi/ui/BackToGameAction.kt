/*
 * Wraps the view model's backToGame call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class BackToGameAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backToGame()
    }
}

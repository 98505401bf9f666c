/*
 * Wraps the view model's startGame call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class StartGameAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startGame()
    }
}

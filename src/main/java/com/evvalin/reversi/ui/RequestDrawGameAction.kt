/*
 * Wraps the view model's requestDrawGame call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class RequestDrawGameAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestDrawGame()
    }
}

/*
 * Provides a separate retry callback that calls the same view model startGame method as a normal
 * start.
 */
package com.evvalin.reversi.ui

class StartGameRetryAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startGame()
    }
}

/*
 * Wraps the view model's surrenderGame call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class SurrenderGameAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.surrenderGame()
    }
}

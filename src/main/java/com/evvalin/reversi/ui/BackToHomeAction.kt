/*
 * Wraps the view model's backToHome call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class BackToHomeAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backToHome()
    }
}

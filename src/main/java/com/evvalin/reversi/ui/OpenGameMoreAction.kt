/*
 * Wraps the view model's openGameMore call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class OpenGameMoreAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openGameMore()
    }
}

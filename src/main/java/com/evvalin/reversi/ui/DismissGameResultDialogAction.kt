/*
 * Wraps the view model's dismissGameResultDialog call as a parameterless callback that the UI can
 * hold and invoke.
 */
package com.evvalin.reversi.ui

class DismissGameResultDialogAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissGameResultDialog()
    }
}

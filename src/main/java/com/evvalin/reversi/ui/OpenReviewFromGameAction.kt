/*
 * Wraps the view model's openReviewFromGame call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class OpenReviewFromGameAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openReviewFromGame()
    }
}

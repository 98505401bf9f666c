/*
 * Wraps the view model's openReviewFromHome call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class OpenReviewFromHomeAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openReviewFromHome()
    }
}

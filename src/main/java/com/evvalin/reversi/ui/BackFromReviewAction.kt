/*
 * Wraps the view model's backFromReview call as a parameterless callback that the UI can hold and
 * invoke.
 */
package com.evvalin.reversi.ui

class BackFromReviewAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backFromReview()
    }
}

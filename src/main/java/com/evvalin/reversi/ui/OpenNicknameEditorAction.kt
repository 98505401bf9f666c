/*
 * Wraps the view model's openNicknameEditor call as a parameterless callback that the UI can hold
 * and invoke.
 */
package com.evvalin.reversi.ui

class OpenNicknameEditorAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openNicknameEditor()
    }
}

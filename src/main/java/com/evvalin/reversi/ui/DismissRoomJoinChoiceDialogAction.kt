/*
 * Wraps the view model's dismissRoomJoinChoiceDialog call as a parameterless callback that the UI
 * can hold and invoke.
 */
package com.evvalin.reversi.ui

class DismissRoomJoinChoiceDialogAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRoomJoinChoiceDialog()
    }
}

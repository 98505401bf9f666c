/*
 * Turns a tapped board cell into a view model move by forwarding the CellCoordinate unchanged to
 * onPlayerMove.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.game.CellCoordinate

class PlayerMoveAction(
    private val viewModel: AppViewModel,
) : (CellCoordinate) -> Unit {

    override fun invoke(cell: CellCoordinate) {
        viewModel.onPlayerMove(cell)
    }
}

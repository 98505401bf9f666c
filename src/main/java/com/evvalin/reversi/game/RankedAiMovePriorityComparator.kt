/*
 * Orders moves by descending XiangqiEngine.movePriority for the board and player fixed at
 * construction, because b's priority is passed first.
 */
package com.evvalin.reversi.game

import kotlin.comparisons.compareValues

class RankedAiMovePriorityComparator(
    private val board: List<List<BoardPiece?>>,
    private val player: Disc
) : Comparator<GameMove> {
    override fun compare(a: GameMove, b: GameMove): Int {
        return compareValues(
            XiangqiEngine.movePriority(board, player, b),
            XiangqiEngine.movePriority(board, player, a)
        )
    }
}

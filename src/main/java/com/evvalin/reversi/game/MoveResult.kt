/*
 * Holds one move's outcome: the new board, the next turn, end-of-game flags and an optional
 * captured piece.
 */
package com.evvalin.reversi.game

data class MoveResult(
    val board: List<List<BoardPiece?>>,
    val nextTurn: Disc,
    val flippedCount: Int,
    val skippedTurn: Boolean,
    val gameEnded: Boolean,
    val move: GameMove,
    val capturedPiece: BoardPiece? = null,
)

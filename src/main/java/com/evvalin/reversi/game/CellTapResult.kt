/*
 * Carries what a cell tap produced, with each field defaulting to nothing happening.
 */
package com.evvalin.reversi.game

data class CellTapResult(
    val selectedCoordinate: CellCoordinate? = null,
    val legalMoves: Set<CellCoordinate> = emptySet(),
    val committedMove: GameMove? = null,
    val announcement: String? = null,
)

/*
 * Holds a board's row and column counts as one comparable value.
 */
package com.evvalin.reversi.game

data class BoardDimensions(
    val rows: Int,
    val columns: Int,
)

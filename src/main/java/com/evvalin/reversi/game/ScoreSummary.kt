/*
 * Holds the black and white disc counts that ReversiEngine.score produces.
 */
package com.evvalin.reversi.game

data class ScoreSummary(val black: Int, val white: Int)

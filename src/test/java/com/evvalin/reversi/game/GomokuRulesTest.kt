/*
 * Checks Gomoku rules on a 15 by 15 board built from a sparse map of cells to 'B' or 'W', with
 * every other cell 'E'. A fifth stone in a row or diagonal ends the game with the mover as winner
 * and no legal moves left. Filling the last cell without five ends it as a draw, signalled by a
 * null winner.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GomokuRulesTest {
    private val rules = GameRuleRegistry.from(GameId.GOMOKU)

    /**
     * Cell index i maps to row i / 15 and column i % 15, matching the decoder's row-major string.
     */
    private fun board(stones: Map<CellCoordinate, Char>) = rules.decodeBoard(
        (0 until 225).joinToString("") { i -> (stones[CellCoordinate(i / 15, i % 15)] ?: 'E').toString() },
    )!!

    @Test
    fun fiveInARowWinsHorizontallyAndDiagonallyAndStopsPlay() {
        val cases = listOf(
            Triple(Disc.BLACK, (3..6).map { CellCoordinate(7, it) }, CellCoordinate(7, 7)),
            Triple(Disc.WHITE, (0..3).map { CellCoordinate(it, it) }, CellCoordinate(4, 4)),
        )
        for ((player, four, last) in cases) {
            val other = if (player == Disc.BLACK) 'W' else 'B'
            // One opponent stone is added at (14,0), away from both lines; player.name[0] turns
            // BLACK or WHITE into its board letter.
            val start = board(four.associateWith { player.name[0] } + (CellCoordinate(14, 0) to other))
            assertNull(rules.winner(start))
            assertNull(rules.applyMove(start, player, GameMove(four[0]))) // occupied

            val result = rules.applyMove(start, player, GameMove(last))!!
            assertTrue(result.gameEnded)
            // A nextTurn of EMPTY means nobody moves after a finished game.
            assertEquals(Disc.EMPTY, result.nextTurn)
            assertEquals(player, rules.winner(result.board))
            assertTrue(rules.legalMoves(result.board, rules.opponentOf(player)).isEmpty())
        }
    }

    @Test
    fun fullBoardWithoutFiveIsADraw() {
        // Pairs of stones alternating along each row, flipped every row: no run reaches five.
        val pattern = (0 until 225).associate { i ->
            val (r, c) = i / 15 to i % 15
            // Row 0 reads BBWWBBWW…, and row 1 is the same pattern flipped, WWBBWWBB…, so no line
            // of five of one colour forms.
            CellCoordinate(r, c) to if ((c / 2 + r) % 2 == 0) 'B' else 'W'
        }
        // (7,7) is 'B' in the pattern, since (3 + 7) % 2 == 0, so Black's move there restores the
        // full pattern.
        val lastCell = CellCoordinate(7, 7)
        val almostFull = board(pattern - lastCell)
        val result = rules.applyMove(almostFull, Disc.BLACK, GameMove(lastCell))!!
        assertTrue(result.gameEnded)
        assertEquals(Disc.EMPTY, result.nextTurn)
        assertNull(rules.winner(result.board))

        // One move before, the game was still on.
        assertFalse(rules.legalMoves(almostFull, Disc.BLACK).isEmpty())
    }
}

/*
 * Checks Reversi rules on 8 by 8 boards written as row strings of E, B and W. Discs flip only
 * along closed lines, occupied or non-flipping moves are refused, a player with no move passes,
 * and the game ends when neither side can move. applyMove returns the new board with the flip
 * count, next turn and pass or end flags, or null for an illegal move.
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
class ReversiRulesTest {
    private val rules = GameRuleRegistry.from(GameId.REVERSI)

    /** Builds a board from rows given top to bottom; missing rows are empty. */
    private fun board(vararg rows: String) =
        rules.decodeBoard(rows.joinToString("").padEnd(64, 'E'))!!

    @Test
    fun placingADiscFlipsTheOpponentLine() {
        // The standard start has White at (3,3), so Black at (2,3) flips it: Black goes from 2 to
        // 4 discs (one placed, one flipped) and White from 2 to 1.
        val result = rules.applyMove(rules.initialBoard(), Disc.BLACK, GameMove(CellCoordinate(2, 3)))!!
        assertEquals(ScoreSummary(black = 4, white = 1), rules.score(result.board))
        assertEquals(1, result.flippedCount)
        assertEquals(Disc.WHITE, result.nextTurn)
    }

    @Test
    fun flipsEveryClosedLineButNoOpenOne() {
        // Black plays D4 (row 3, col 3): closed lines to the right, up and down-right, an open line
        // to the left (ends on an empty cell) and a white disc below with nothing behind it.
        val start = board(
            "EEEEEEEE",
            "EEEBEEEE",
            "EEEWEEEE",
            "EWWEWWBE",
            "EEEWWEEE",
            "EEEEEBEE",
        )
        // To the right, (3,4) and (3,5) flip up to the B at (3,6); above, (2,3) flips against
        // (1,3); down-right, (4,4) flips against (5,5): 2 + 1 + 1 = 4.
        val result = rules.applyMove(start, Disc.BLACK, GameMove(CellCoordinate(3, 3)))!!
        assertEquals(4, result.flippedCount)
        val after = result.board
        listOf(2 to 3, 3 to 4, 3 to 5, 4 to 4).forEach { (r, c) -> assertEquals(Disc.BLACK, after[r][c]?.owner) }
        listOf(3 to 1, 3 to 2, 4 to 3).forEach { (r, c) -> assertEquals(Disc.WHITE, after[r][c]?.owner) }
        assertEquals(Disc.WHITE, start[3][4]?.owner) // the input board is left unchanged
    }

    @Test
    fun occupiedOrNonFlippingMovesAreIllegal() {
        val initial = rules.initialBoard()
        assertEquals(
            setOf(CellCoordinate(2, 3), CellCoordinate(3, 2), CellCoordinate(4, 5), CellCoordinate(5, 4)),
            rules.legalMoves(initial, Disc.BLACK),
        )
        assertNull(rules.applyMove(initial, Disc.BLACK, GameMove(CellCoordinate(3, 3)))) // occupied
        assertNull(rules.applyMove(initial, Disc.BLACK, GameMove(CellCoordinate(2, 2)))) // touches, flips nothing
        assertNull(rules.applyMove(initial, Disc.BLACK, GameMove(CellCoordinate(0, 0)))) // isolated
    }

    @Test
    fun opponentWithoutMovesPassesAndGameEndsWhenNobodyCanMove() {
        // After Black takes A1, White's only disc (row 7) cannot flip anything but Black can still
        // play C8, so White passes and Black moves again.
        val passBoard = board("EWBEEEEE", "EEEEEEEE", "EEEEEEEE", "EEEEEEEE", "EEEEEEEE", "EEEEEEEE", "EEEEEEEE", "BWEEEEEE")
        val pass = rules.applyMove(passBoard, Disc.BLACK, GameMove(CellCoordinate(0, 0)))!!
        assertTrue(pass.skippedTurn)
        assertFalse(pass.gameEnded)
        assertEquals(Disc.BLACK, pass.nextTurn)
        // The pass is folded into the same result: skippedTurn is set and nextTurn stays BLACK,
        // with no separate call for White.
        assertTrue(rules.legalMoves(pass.board, Disc.WHITE).isEmpty())

        // Taking the last white disc leaves neither side a move.
        val end = rules.applyMove(board("EWBEEEEE"), Disc.BLACK, GameMove(CellCoordinate(0, 0)))!!
        assertTrue(end.gameEnded)
        assertFalse(end.skippedTurn)
        assertEquals(ScoreSummary(black = 3, white = 0), rules.score(end.board))
        assertEquals(Disc.BLACK, rules.winner(end.board))
    }
}

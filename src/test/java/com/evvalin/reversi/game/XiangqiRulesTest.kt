/*
 * Checks Xiangqi rules on a 10 by 9 board, reached through the same GameRuleRegistry interface as
 * the other games. Disc.WHITE stands for Red, and moves carry a from cell. Boards are 90-character
 * strings with '.' for empty, upper case for Red and lower case for Black, built by placing pieces
 * at labelled cells. Tests cover movement limits, tap-to-select then tap-to-commit, check, mate
 * and pins, and XiangqiRepetitionRules, which refuses a move that would complete a forbidden
 * perpetual-check cycle given a history of position keys.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.game.XiangqiRepetitionRules.ForbiddenRepetitionKind
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Labels are column letter + 1-based row: row 0 (Black's back rank) is "x1", row 9 (Red's) "x10". */
@RunWith(RobolectricTestRunner::class)
class XiangqiRulesTest {
    private val rules = GameRuleRegistry.from(GameId.XIANGQI)
    /**
     * Red is represented by Disc.WHITE and moves first, as asserted below.
     */
    private val red = Disc.WHITE

    /**
     * Labels are read with 10 rows and 9 columns; the !! makes a mistyped label fail the test at
     * once.
     */
    private fun c(label: String) = CellCoordinate.fromLabel(label, 10, 9)!!
    private fun cells(vararg labels: String) = labels.map(::c).toSet()
    private fun move(from: String, to: String) = GameMove(to = c(to), from = c(from))

    /**
     * Index row * 9 + column matches the decoder's row-major layout; a later pair on the same cell
     * overwrites an earlier one.
     */
    private fun board(vararg pieces: Pair<String, Char>): List<List<BoardPiece?>> {
        val chars = CharArray(90) { '.' }
        pieces.forEach { (label, piece) -> c(label).let { chars[it.row * 9 + it.column] = piece } }
        return rules.decodeBoard(chars.concatToString())!!
    }

    @Test
    fun horseLegCannonScreenAndSoldierRiverRules() {
        val initial = rules.initialBoard()
        // Red horse on B10: legs toward A10/C10 are blocked by its own rook and elephant.
        assertEquals(cells("A8", "C8"), rules.legalMoves(initial, red, c("B10")))
        // Red cannon on B8 captures the horse on B1 over the screen B3, but not the unscreened B3.
        val cannon = rules.legalMoves(initial, red, c("B8"))
        assertTrue(c("B1") in cannon)
        assertFalse(c("B3") in cannon)

        // Red: general K on F10, horse H on G6, soldiers S on E5 and C6. Black: general k on E1,
        // soldier s on G5. E5 is row 4, already on Black's half, while C6 is row 5, still on
        // Red's.
        val custom = board("E1" to 'k', "F10" to 'K', "G6" to 'H', "G5" to 's', "E5" to 'S', "C6" to 'S')
        // Horse G6 with its upward leg G5 blocked loses F4/H4; its own soldier blocks E5.
        assertEquals(cells("F8", "H8", "E7", "I5", "I7"), rules.legalMoves(custom, red, c("G6")))
        // A soldier past the river may step sideways, one that has not crossed only forwards.
        assertEquals(cells("E4", "D5", "F5"), rules.legalMoves(custom, red, c("E5")))
        assertEquals(cells("C5"), rules.legalMoves(custom, red, c("C6")))
        // Selecting a piece of the other side gives no moves.
        assertTrue(rules.legalMoves(custom, Disc.BLACK, c("G6")).isEmpty())
    }

    @Test
    fun tapSelectsPieceThenTapOnTargetCommitsMove() {
        val initial = rules.initialBoard()
        assertEquals(red, rules.firstTurn)
        // With no current selection, a tap on one of the mover's pieces selects it and lists its
        // destinations without committing anything.
        val selection = rules.onCellTapped(initial, red, c("B10"))
        assertEquals(c("B10"), selection.selectedCoordinate)
        assertEquals(cells("A8", "C8"), selection.legalMoves)
        assertNull(selection.committedMove)

        // A tap on an unreachable cell keeps the selection.
        assertEquals(c("B10"), rules.onCellTapped(initial, red, c("E5"), c("B10")).selectedCoordinate)

        // With B10 selected, a tap on a reachable cell yields a committed move rather than a new
        // selection; a separate applyMove call then plays it.
        val committed = rules.onCellTapped(initial, red, c("C8"), c("B10")).committedMove!!
        assertEquals(move("B10", "C8"), committed)
        val result = rules.applyMove(initial, red, committed)!!
        // C8 is row 7, column 2, and B10 is row 9, column 1, in board indices.
        assertEquals(PieceKind.XIANGQI_HORSE, result.board[7][2]?.kind)
        assertNull(result.board[9][1])
        assertEquals(Disc.BLACK, result.nextTurn)
        assertNull(rules.applyMove(initial, red, GameMove(c("C8")))) // no origin
        assertNull(rules.applyMove(initial, red, move("B10", "B8"))) // not a horse move
        assertNull(rules.applyMove(initial, red, move("B1", "C3"))) // Black's horse
    }

    @Test
    fun checkPinAndMate() {
        assertFalse(XiangqiEngine.isInCheck(rules.initialBoard(), red))

        // Rook A6 to A1 checks the black general along the back rank; E2 is its only escape.
        val checkOnly = board("E1" to 'k', "F10" to 'K', "A6" to 'R')
        val check = rules.applyMove(checkOnly, red, move("A6", "A1"))!!
        assertFalse(check.gameEnded)
        assertTrue(XiangqiEngine.isInCheck(check.board, Disc.BLACK))
        // Without an origin, legalMoves lists the cells of pieces that can move, not destinations:
        // only the general on E1 can move.
        assertEquals(cells("E1"), rules.legalMoves(check.board, Disc.BLACK))
        assertEquals(cells("E2"), rules.legalMoves(check.board, Disc.BLACK, c("E1")))

        // With a second rook covering row 2 the same move is mate.
        val mate = rules.applyMove(board("E1" to 'k', "F10" to 'K', "A6" to 'R', "I2" to 'R'), red, move("A6", "A1"))!!
        assertTrue(mate.gameEnded)
        assertEquals(Disc.EMPTY, mate.nextTurn)
        assertEquals(red, rules.winner(mate.board))
        assertTrue(rules.legalMoves(mate.board, Disc.BLACK).isEmpty())

        // A rook between the two generals is pinned to their file (flying-general rule).
        val pinned = rules.legalMoves(board("E1" to 'k', "E10" to 'K', "E5" to 'r'), Disc.BLACK, c("E5"))
        // Any move off column 4 would leave the generals on E1 and E10 facing each other on an
        // open file.
        assertTrue(pinned.isNotEmpty() && pinned.all { it.column == 4 })
    }

    @Test
    fun perpetualCheckCycleIsForbidden() {
        // Red's rook checks from E6 and D6 while the black general shuffles E1 <-> D1. The rule looks
        // for a period-2 cycle (A, B, A, B, then A again), so the history holds one key per full move:
        // the positions with Black to move.
        fun position(general: String, rook: String) = board(general to 'k', "F10" to 'K', rook to 'R')
        val a = position("E1", "E6")
        val b = position("D1", "D6")
        // Keys depend on the side to move, so both are taken with Black to move, as the history
        // holds.
        val keyA = XiangqiRepetitionRules.positionKey(a, Disc.BLACK)
        val keyB = XiangqiRepetitionRules.positionKey(b, Disc.BLACK)
        val history = listOf(keyA, keyB, keyA, keyB)

        // History A, B, A, B plus the current A completes the cycle. In both A and B the rook
        // shares the general's file with nothing between, so Black is in check, and the kind is
        // CHECK_REPEAT.
        assertEquals(ForbiddenRepetitionKind.CHECK_REPEAT, XiangqiRepetitionRules.forbiddenRepetitionKind(history, a, Disc.BLACK))
        // Dropping the first key leaves B, A, B and then A, one repeat short of the cycle.
        assertFalse(XiangqiRepetitionRules.isForbiddenRepetition(history.drop(1), a, Disc.BLACK))
        assertFalse(XiangqiRepetitionRules.isForbiddenRepetition(history, a, red)) // other side to move

        // Before Red's move back to E6: that move is filtered out, other rook moves stay.
        val beforeRepeat = position("E1", "D6")
        assertTrue(XiangqiRepetitionRules.wouldCauseForbiddenRepetition(beforeRepeat, red, move("D6", "E6"), history))
        // filteredLegalMoves is the rook's legalMoves minus moves that would cause a forbidden
        // repetition; C6 creates no such cycle and stays.
        val rookMoves = XiangqiRepetitionRules.filteredLegalMoves(beforeRepeat, red, c("D6"), history)
        assertFalse(c("E6") in rookMoves)
        assertTrue(c("C6") in rookMoves)
        // Plain legalMoves takes no history and still lists E6, so the filter has to be used
        // wherever repetition is enforced.
        assertTrue(c("E6") in rules.legalMoves(beforeRepeat, red, c("D6")))
    }
}

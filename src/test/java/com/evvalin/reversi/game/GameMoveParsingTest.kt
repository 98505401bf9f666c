/*
 * Checks the text forms of cells and moves. fromLabel reads a column letter and a 1-based row
 * within the given bounds (8 by 8 when they are left out). fromEncoded reads one cell, or a
 * from-to pair split by a single dash, ignoring case and surrounding spaces. encoded writes a move
 * back in that form.
 */
package com.evvalin.reversi.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameMoveParsingTest {
    @Test
    fun parsesLabelsAndMovesAndRoundTripsEncodedMoves() {
        assertEquals(CellCoordinate(row = 2, column = 3), CellCoordinate.fromLabel("D3"))
        assertEquals(CellCoordinate(row = 7, column = 7), CellCoordinate.fromLabel("h8"))
        // "I10" is row 9, column 8: the last cell of a 10-row, 9-column board.
        assertEquals(CellCoordinate(row = 9, column = 8), CellCoordinate.fromLabel("I10", rows = 10, columns = 9))
        // With the default 8 by 8 bounds, I (column 8) and rows 9 and 0 fall outside; "AB" and
        // "1A" have the wrong shape.
        listOf("I1", "A9", "A0", "AB", "1A", "A", "").forEach { assertNull(it, CellCoordinate.fromLabel(it)) }
        assertNull(CellCoordinate.fromLabel("J1", rows = 10, columns = 9))
        assertNull(CellCoordinate.fromLabel("A11", rows = 10, columns = 9))

        assertEquals(GameMove(to = CellCoordinate(2, 3)), GameMove.fromEncoded(" d3 ", 8))
        assertEquals(
            GameMove(to = CellCoordinate(2, 2), from = CellCoordinate(1, 1)),
            GameMove.fromEncoded("b2-C3", 8),
        )
        // More than one dash, an empty half, an out-of-range cell or blank text all give null.
        listOf("A1-B2-C3", "A1-", "-B2", "A1-Z9", "", "   ").forEach { assertNull(it, GameMove.fromEncoded(it, 8)) }

        val moves = listOf(
            GameMove(to = CellCoordinate(4, 5)),
            GameMove(to = CellCoordinate(9, 8), from = CellCoordinate(0, 0)),
            GameMove(to = CellCoordinate(14, 14)),
        )
        assertEquals(listOf("F5", "A1-I10", "O15"), moves.map { it.encoded })
        // A 15 by 15 board fits all three moves, so each encoding parses back to an equal move.
        moves.forEach { assertEquals(it, GameMove.fromEncoded(it.encoded, rows = 15, columns = 15)) }
    }
}

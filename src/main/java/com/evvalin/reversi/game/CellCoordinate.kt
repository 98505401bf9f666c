/*
 * Represents a zero-based board cell and converts it to and from labels, where a letter picks the
 * column and a number the row.
 */
package com.evvalin.reversi.game

data class CellCoordinate(
    val row: Int,
    val column: Int,
) {
    /**
     * Column 3 and row 2 give "D3", since the row is shown one-based.
     */
    val label: String
        get() = buildString {
            append(('A'.code + column).toChar())
            append(row + 1)
        }

    companion object {
        fun fromLabel(label: String, rows: Int, columns: Int = rows): CellCoordinate? {
            if (label.length < 2) {
                return null
            }
            // Uppercasing accepts "d3", and a non-letter gives an index that the range check below
            // rejects.
            val columnIndex = label[0].uppercaseChar().code - 'A'.code
            val rowNumber = label.substring(1).toIntOrNull() ?: return null
            val rowIndex = rowNumber - 1
            if (columnIndex !in 0 until columns || rowIndex !in 0 until rows) {
                return null
            }
            return CellCoordinate(row = rowIndex, column = columnIndex)
        }

        fun fromLabel(label: String, boardSize: Int = 8): CellCoordinate? =
            fromLabel(label, boardSize, boardSize)
    }
}

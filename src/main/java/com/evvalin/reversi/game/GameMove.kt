/*
 * Describes a move as a destination plus an optional origin cell, encoded as "from-to" or just
 * "to".
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R

data class GameMove(
    val to: CellCoordinate,
    val from: CellCoordinate? = null,
) {
    /**
     * With an origin, the text comes from a localized string resource given both cell labels;
     * otherwise it is the destination label alone.
     */
    val label: String
        get() = from?.let { AppText.string(R.string.auto_reversitypes_001, it.label, to.label) } ?: to.label

    val encoded: String
        get() = from?.let { "${it.label}-${to.label}" } ?: to.label

    companion object {
        fun fromEncoded(encoded: String, rows: Int, columns: Int = rows): GameMove? {
            val normalized = encoded.trim()
            if (normalized.isBlank()) {
                return null
            }
            // limit = 2 keeps any extra dashes in the second part, so "A1-B2-C3" fails when
            // "B2-C3" is parsed as a cell.
            val parts = normalized.split("-", limit = 2)
            if (parts.size == 1) {
                return GameMove(
                    to = CellCoordinate.fromLabel(parts[0], rows, columns) ?: return null,
                )
            }
            return GameMove(
                from = CellCoordinate.fromLabel(parts[0], rows, columns) ?: return null,
                to = CellCoordinate.fromLabel(parts[1], rows, columns) ?: return null,
            )
        }
    }
}

/*
 * Orders moves by the given comparator and breaks its ties by each move's encoded value, so equal
 * moves keep a fixed order.
 */
package com.evvalin.reversi.game

import kotlin.comparisons.compareValues

class RankedAiMoveEncodedComparator(
    private val primary: Comparator<GameMove>
) : Comparator<GameMove> {
    override fun compare(a: GameMove, b: GameMove): Int {
        val primaryDiff = primary.compare(a, b)
        if (primaryDiff != 0) return primaryDiff
        return compareValues(a.encoded, b.encoded)
    }
}

/*
 * Orders move-and-score pairs by descending score, so the highest score sorts first and equal
 * scores compare as 0.
 */
package com.evvalin.reversi.game

import kotlin.comparisons.compareValues

class RankedAiMoveScoreComparator : Comparator<Pair<GameMove, Int>> {
    override fun compare(a: Pair<GameMove, Int>, b: Pair<GameMove, Int>): Int {
        return compareValues(b.second, a.second)
    }
}

package com.evvalin.reversi.game

import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReversiRulesTest {
    private val rules = GameRuleRegistry.from(GameId.REVERSI)

    @Test
    fun placingADiscFlipsTheOpponentLine() {
        val result = rules.applyMove(rules.initialBoard(), Disc.BLACK, GameMove(CellCoordinate(2, 3)))!!
        assertEquals(ScoreSummary(black = 4, white = 1), rules.score(result.board))
        assertEquals(1, result.flippedCount)
        assertEquals(Disc.WHITE, result.nextTurn)
    }
}

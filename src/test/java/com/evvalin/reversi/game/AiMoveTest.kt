package com.evvalin.reversi.game

import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiMoveTest {
    @Test
    fun everyGameAndDifficultyPlaysALegalOpeningMove() {
        for (gameId in GameId.entries) {
            val rules = GameRuleRegistry.from(gameId)
            val board = rules.initialBoard()
            for (difficulty in AiDifficulty.entries) {
                val move = rules.chooseAiMove(board, rules.firstTurn, difficulty)
                assertNotNull("$gameId $difficulty", move)
                assertNotNull("$gameId $difficulty ${move!!.encoded}", rules.applyMove(board, rules.firstTurn, move))
            }
        }
    }

    @Test
    fun reversiAiPlaysLegalMovesInMidGame() {
        val rules = GameRuleRegistry.from(GameId.REVERSI)
        // 18 empty cells, reached by NORMAL self-play. MASTER takes far longer (often 5-25 s) on
        // positions with more empty cells, so this one keeps the test fast.
        val board = rules.decodeBoard(
            "EEWWWWEE" + "BEBWWWEE" + "BBWBWWWW" + "BWBWBWWW" + "BWWBBWWW" + "BWWWWBBW" + "EEWBBBEE" + "EEWWWWEE",
        )!!
        val legal = rules.legalMoves(board, Disc.WHITE)
        for (difficulty in AiDifficulty.entries) {
            val move = rules.chooseAiMove(board, Disc.WHITE, difficulty)
            assertTrue("$difficulty ${move?.encoded}", move != null && move.from == null && move.to in legal)
        }
    }

    @Test
    fun aiTakesAnImmediateWinOrBlocksOne() {
        val gomoku = GameRuleRegistry.from(GameId.GOMOKU)
        val fourInRow = gomoku.decodeBoard(
            (0 until 225).joinToString("") { i ->
                when {
                    i / 15 == 7 && i % 15 in 3..6 -> "B"
                    i / 15 == 9 && i % 15 in 3..5 -> "W"
                    else -> "E"
                }
            },
        )!!
        val ends = setOf(CellCoordinate(7, 2), CellCoordinate(7, 7))
        for (difficulty in AiDifficulty.entries) {
            assertTrue(gomoku.chooseAiMove(fourInRow, Disc.BLACK, difficulty)!!.to in ends) // wins
            assertTrue(gomoku.chooseAiMove(fourInRow, Disc.WHITE, difficulty)!!.to in ends) // blocks
        }

        // Xiangqi: Red can end the game at once (A6-A1 mates, I2-D2 leaves Black without a move).
        val xiangqi = GameRuleRegistry.from(GameId.XIANGQI)
        val chars = CharArray(90) { '.' }.apply { this[4] = 'k'; this[9 * 9 + 5] = 'K'; this[5 * 9] = 'R'; this[9 + 8] = 'R' }
        val mateInOne = xiangqi.decodeBoard(chars.concatToString())!!
        val move = xiangqi.chooseAiMove(mateInOne, Disc.WHITE, AiDifficulty.EASY)!!
        assertTrue(xiangqi.applyMove(mateInOne, Disc.WHITE, move)!!.gameEnded)
    }
}

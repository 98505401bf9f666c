/*
 * Checks the AI move chooser that each game's rules expose through GameRuleRegistry. Every
 * difficulty must return a move that applyMove accepts. Reversi must pick legal moves in a crowded
 * mid-game, HARD Reversi must look ahead at the opponent's replies, and Gomoku and Xiangqi must
 * take or block an immediate win. Positions are decoded from row-major board strings, and a null
 * move fails the assertions.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiMoveTest {
    @Test
    fun everyGameAndDifficultyPlaysALegalOpeningMove() {
        // applyMove returns null for an illegal move, so a non-null result is the legality check.
        // move!! only runs once assertNotNull has passed.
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
        // legalMoves gives destination cells. A Reversi placement has no origin, so the chosen
        // move must have a null from and a to among these cells.
        val legal = rules.legalMoves(board, Disc.WHITE)
        for (difficulty in AiDifficulty.entries) {
            val move = rules.chooseAiMove(board, Disc.WHITE, difficulty)
            assertTrue("$difficulty ${move?.encoded}", move != null && move.from == null && move.to in legal)
        }
    }

    @Test
    fun hardReversiAiWeighsTheOpponentsReplies() {
        val rules = GameRuleRegistry.from(GameId.REVERSI)
        fun hardMove(board: BoardGrid, player: Disc) = rules.chooseAiMove(board, player, AiDifficulty.HARD)!!.to

        // An early board, searched 3 plies deep: (1,1), beside the empty corner, would let White
        // take (0,0).
        val early = rules.decodeBoard(
            "EEEEEEEE" + "EEWBEEEE" + "EWWWEEEE" + "EEWBWWWW" + "EBBBWWWE" + "EEEBBWEE" + "EEEEEWWE" + "EEEEEEWW",
        )!!
        // Black's HARD choice is applied, and the check is that none of White's replies is a
        // corner: row % 7 == 0 holds only for rows 0 and 7, and the same goes for columns.
        val reply = rules.applyMove(early, Disc.BLACK, GameMove(hardMove(early, Disc.BLACK)))!!
        assertTrue(rules.legalMoves(reply.board, Disc.WHITE).none { it.row % 7 == 0 && it.column % 7 == 0 })

        // Black's two moves: (0,1) wins by 6, (5,7) lets White take (0,1), make Black pass and end
        // the game 37 to 27.
        val whiteCanFinish = rules.decodeBoard(
            "BEBWWWBB" + "BWWWWWBB" + "BWBWBBWB" + "BWBWBWBE" + "BWBWWWBB" + "BBWWWWBE" + "BBBBWWBW" + "EBBBBWWB",
        )!!
        assertEquals(CellCoordinate(0, 1), hardMove(whiteCanFinish, Disc.BLACK))

        // White's two moves: (7,7) wins by 8, (5,6) loses by 8 in lines where Black moves twice
        // while White has to pass.
        val withPasses = rules.decodeBoard(
            "WWWBBBBW" + "WWWBBBBW" + "WWBBBBBW" + "WWBBWWBW" + "WWBBWWBW" + "EWBWWBEW" + "EWWWWWWW" + "EWWWWBBE",
        )!!
        assertEquals(CellCoordinate(7, 7), hardMove(withPasses, Disc.WHITE))
    }

    @Test
    fun aiTakesAnImmediateWinOrBlocksOne() {
        val gomoku = GameRuleRegistry.from(GameId.GOMOKU)
        // Cell i sits at row i / 15, column i % 15: Black holds (7,3) to (7,6) and White holds
        // (9,3) to (9,5).
        val fourInRow = gomoku.decodeBoard(
            (0 until 225).joinToString("") { i ->
                when {
                    i / 15 == 7 && i % 15 in 3..6 -> "B"
                    i / 15 == 9 && i % 15 in 3..5 -> "W"
                    else -> "E"
                }
            },
        )!!
        // Either open end completes five for Black, so Black's win and White's block both land on
        // these same two cells.
        val ends = setOf(CellCoordinate(7, 2), CellCoordinate(7, 7))
        for (difficulty in AiDifficulty.entries) {
            assertTrue(gomoku.chooseAiMove(fourInRow, Disc.BLACK, difficulty)!!.to in ends) // wins
            assertTrue(gomoku.chooseAiMove(fourInRow, Disc.WHITE, difficulty)!!.to in ends) // blocks
        }

        // Xiangqi: Red can end the game at once (A6-A1 mates, I2-D2 leaves Black without a move).
        val xiangqi = GameRuleRegistry.from(GameId.XIANGQI)
        // Index is row * 9 + column: k at 4 is E1, K at 86 is F10, R at 45 is A6 and R at 17 is
        // I2, the same set-up as the mate case in XiangqiRulesTest. Upper case is Red.
        val chars = CharArray(90) { '.' }.apply { this[4] = 'k'; this[9 * 9 + 5] = 'K'; this[5 * 9] = 'R'; this[9 + 8] = 'R' }
        val mateInOne = xiangqi.decodeBoard(chars.concatToString())!!
        // Disc.WHITE plays Red. Even the EASY level must choose one of the two game-ending moves.
        val move = xiangqi.chooseAiMove(mateInOne, Disc.WHITE, AiDifficulty.EASY)!!
        assertTrue(xiangqi.applyMove(mateInOne, Disc.WHITE, move)!!.gameEnded)
    }
}

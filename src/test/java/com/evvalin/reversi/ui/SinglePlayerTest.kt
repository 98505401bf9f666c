/*
 * Plays single-player games against the easy AI through the UI. For each game, illegal taps must
 * leave the move history empty and set the INVALID_MOVE sound. A legal move must then draw exactly
 * one AI reply. Further tests cover a draw taken at the start and a surrender, then check that a
 * game in progress is saved across a relaunch and shown in review.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evvalin.reversi.MainActivity
import com.evvalin.reversi.R
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.games.GameId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SinglePlayerTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun startGame(title: Int) {
        compose.click(text(R.string.home_single_player))
        compose.click(text(title))
        compose.click(text(R.string.ai_difficulty_easy))
    }

    @Test
    fun eachGameRefusesAnIllegalTapThenTheAiAnswersAMove() {
        compose.openHome()
        // Each Triple holds a title, the cells to tap that must be refused, and the taps that make
        // one legal move. Reversi's refused corner is (0, 0) and its move is (2, 3); Gomoku plays
        // the centre (7, 7) and has no refused tap.
        val games = listOf(
            Triple(R.string.game_reversi_title, listOf(CellCoordinate(0, 0)), listOf(CellCoordinate(2, 3))),
            Triple(R.string.game_gomoku_title, emptyList(), listOf(CellCoordinate(7, 7))),
            // Red's cannon: a tap on an empty point is refused, then select and move it.
            Triple(R.string.game_xiangqi_title, listOf(CellCoordinate(5, 4)), listOf(CellCoordinate(7, 1), CellCoordinate(7, 4))),
        )
        games.forEach { (title, illegal, moves) ->
            startGame(title)
            val vm = compose.viewModel
            illegal.forEach { cell ->
                compose.tapCell(vm, cell)
                assertTrue(vm.uiState.value.game.moveHistory.isEmpty())
                assertEquals(SoundEffect.INVALID_MOVE, vm.uiState.value.soundEffect)
            }
            moves.forEach { compose.tapCell(vm, it) }
            // A history size of 2 means the player's move plus the AI's answer; aiThinking must
            // also be off before the turn is checked.
            compose.waitFor { vm.uiState.value.game.moveHistory.size == 2 && !vm.uiState.value.game.aiThinking }
            // After the AI answers, the turn must be back with the player's side.
            assertEquals(vm.uiState.value.game.playerDisc, vm.uiState.value.game.currentTurn)
            compose.click(text(R.string.game_action_home))
        }
        // Xiangqi was the last game started, so its id is still kept after returning home.
        assertEquals(GameId.XIANGQI, compose.viewModel.uiState.value.game.gameId)
    }

    @Test
    fun drawIsTakenWhenTheAiIsNotAheadAndSurrenderEndsTheGameForTheAi() {
        compose.openHome()
        startGame(R.string.game_gomoku_title)
        compose.click(text(R.string.game_action_more))
        // At the start no one is ahead, so the AI takes the draw and the result dialog opens.
        compose.click(text(R.string.game_action_draw))
        compose.onNodeWithText(text(R.string.dialog_result_title)).assertExists()
        assertEquals(text(R.string.result_draw), compose.viewModel.uiState.value.game.resultLabel)
        compose.click(text(R.string.evvalin_fixed_118), inDialog = true)

        val vm = compose.viewModel
        compose.tapCell(vm, CellCoordinate(7, 7))
        compose.waitFor { vm.uiState.value.game.moveHistory.size == 2 }
        compose.click(text(R.string.evvalin_fixed_171))
        val game = vm.uiState.value.game
        assertTrue(game.gameEnded)
        // The win goes to Disc.WHITE's side, so the surrender counts as a loss for the player and
        // a win for the AI.
        assertEquals(text(R.string.fmt_side_win, GameRuleRegistry.from(GameId.GOMOKU).sideLabel(Disc.WHITE)), game.resultLabel)
        compose.click(text(R.string.evvalin_fixed_013), inDialog = true)
        compose.click(text(R.string.game_action_home))
        // An ended game is not kept, so home no longer offers to continue it.
        compose.waitFor { !vm.uiState.value.hasSavedGame }
        compose.onNodeWithText(text(R.string.home_continue_saved)).assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class SavedGameTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun aGameInProgressIsOfferedAfterARelaunchAndItsMovesAreReviewed() {
        val (first, firstVm) = launchApp()
        compose.openHome()
        compose.click(text(R.string.home_single_player))
        compose.click(text(R.string.game_reversi_title))
        compose.click(text(R.string.ai_difficulty_easy))
        compose.tapCell(firstVm, CellCoordinate(2, 3))
        compose.waitFor { firstVm.uiState.value.game.moveHistory.size == 2 && !firstVm.uiState.value.game.aiThinking }
        // The board is captured after the AI's reply, so it is compared with the restored board at
        // 415.
        val board = firstVm.uiState.value.game.board
        first.close()

        val (_, vm) = launchApp()
        compose.openHome()
        compose.waitFor { vm.uiState.value.hasSavedGame }
        compose.click(text(R.string.home_review))
        // Each entry of the restored history must appear somewhere on the review screen, matched
        // as a substring.
        vm.uiState.value.game.moveHistory.forEach { move -> compose.onNodeWithText(move, substring = true).assertExists() }
        compose.click(text(R.string.evvalin_fixed_060))
        compose.click(text(R.string.home_continue_saved))
        compose.waitFor { vm.uiState.value.route == AppRoute.GAME }
        assertEquals(board, vm.uiState.value.game.board)
        assertFalse(vm.uiState.value.game.gameEnded)
    }
}

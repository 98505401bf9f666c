/*
 * Checks settings through the UI, using Robolectric shadows to record what the app speaks and how
 * it vibrates. The tests cover three cases: an empty nickname is refused and the dialog stays
 * open; turning haptics and speech off silences a refused tap; and the sound, board contrast and
 * nickname settings survive closing and relaunching the app.
 */
package com.evvalin.reversi.ui

import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.evvalin.reversi.MainActivity
import com.evvalin.reversi.R
import com.evvalin.reversi.game.CellCoordinate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * waitForIdle lets the toggle's state settle before the next click looks for nodes.
     */
    private fun toggle(title: Int) {
        compose.onNodeWithContentDescription(text(title)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun anEmptyNicknameIsRefusedAndTheDialogStays() {
        compose.openHome()
        // The nickname is captured first so the test can show that confirming an empty field
        // leaves it unchanged.
        val before = compose.viewModel.uiState.value.preferences.playerNickname
        compose.click(text(R.string.settings_title))
        compose.click(text(R.string.settings_edit))
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.click(text(R.string.lit_appviewmodel_004), inDialog = true)
        compose.onNodeWithText(text(R.string.settings_nickname_empty)).assertExists()
        assertTrue(compose.viewModel.uiState.value.showNicknameDialog)
        assertEquals(before, compose.viewModel.uiState.value.preferences.playerNickname)
    }

    @Test
    fun speechAndVibrationFollowTheirSettings() {
        compose.openHome()
        val vibrator = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test reports a successful init on the app's TextToSpeech itself, so the app treats
        // speech as ready.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.click(text(R.string.home_single_player))
        compose.click(text(R.string.game_reversi_title))
        compose.click(text(R.string.ai_difficulty_easy))
        // Cell (0, 0) is labelled "A1". It is not a legal opening move in Reversi, so the tap is
        // refused and the refusal is spoken.
        val refusal = text(R.string.fmt_invalid_coordinate, "A1")
        compose.tapCell(compose.viewModel, CellCoordinate(0, 0))
        assertEquals(refusal, tts.lastSpokenText)
        assertTrue(vibrator.isVibrating)

        compose.click(text(R.string.game_action_home))
        compose.click(text(R.string.settings_title))
        // Haptics and speech are both switched off before the saved game is continued at 261.
        toggle(R.string.settings_haptic_title)
        compose.click(text(R.string.settings_speech_title))
        toggle(R.string.speech_toggle_title)
        compose.click(text(R.string.evvalin_fixed_060))
        compose.click(text(R.string.evvalin_fixed_060))
        compose.click(text(R.string.home_continue_saved))
        compose.waitFor { compose.viewModel.uiState.value.route == AppRoute.GAME }
        // Earlier output is cleared so that the tap at 265 is judged on its own: no speech and no
        // vibration.
        tts.clearLastSpokenText()
        ShadowVibrator.reset()
        compose.tapCell(compose.viewModel, CellCoordinate(0, 0))
        assertEquals(null, tts.lastSpokenText)
        assertFalse(vibrator.isVibrating)
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsRelaunchTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    /**
     * launchApp starts the activities itself, so the compose rule holds no activity of its own.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun settingsChangedOnScreenSurviveARelaunch() {
        val (first, _) = launchApp()
        compose.openHome()
        compose.click(text(R.string.settings_title))
        compose.onNodeWithContentDescription(text(R.string.settings_sound_title)).performClick()
        compose.click(text(R.string.settings_board_title))
        compose.onNodeWithContentDescription(text(R.string.board_high_contrast_title)).performClick()
        compose.click(text(R.string.evvalin_fixed_060))
        compose.click(text(R.string.settings_edit))
        compose.onNode(hasSetTextAction()).performTextInput("小明")
        compose.click(text(R.string.lit_appviewmodel_004), inDialog = true)
        // Waits for the changes to settle before the first launch is closed.
        compose.waitForIdle()
        first.close()

        val (_, vm) = launchApp()
        compose.openHome()
        // The second launch loads its preferences asynchronously, so the test waits for the saved
        // nickname before reading the other settings.
        compose.waitFor { vm.uiState.value.preferences.playerNickname == "小明" }
        val settings = vm.uiState.value.preferences
        assertFalse(settings.soundEnabled)
        assertTrue(settings.highContrastBoard)
        compose.click(text(R.string.settings_title))
        compose.onNodeWithText("小明").assertExists()
    }
}

/*
 * Shared helpers for the Robolectric UI tests. They launch MainActivity and reach its
 * AppViewModel, click nodes by text or by a cell's content description, and poll until a condition
 * holds while the main looper and background work run. StandInServerRule resets the app's stores
 * and points the app at a fresh StandInServer through system properties. It has to run before the
 * activity starts, which the tests ensure with rule order 0.
 */
package com.evvalin.reversi.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.evvalin.reversi.AppText
import com.evvalin.reversi.MainActivity
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.storage.GameCatalogStorage
import com.evvalin.reversi.storage.GameStateStorage
import com.evvalin.reversi.storage.UserPreferences
import com.evvalin.reversi.storage.UserPreferencesStorage
import com.evvalin.reversi.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Strings come from AppText, so tests compare against the exact text the app renders, format
 * arguments included.
 */
fun text(id: Int, vararg args: Any): String = AppText.string(id, *args)

/** Past the splash and the permissions page, onto home. */
fun ComposeTestRule.openHome() {
    // CAMERA is granted up front so the permissions page has nothing to ask. Two seconds on the
    // compose clock then move past the splash.
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    mainClock.advanceTimeBy(2_000)
    waitForIdle()
}

/**
 * A ViewModelProvider on the same activity returns that activity's existing AppViewModel, not a
 * new one.
 */
val AppRule.viewModel: AppViewModel
    get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** A fresh MainActivity, as after a relaunch, with its view model. */
fun launchApp(): Pair<ActivityScenario<MainActivity>, AppViewModel> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var viewModel: AppViewModel
    // onActivity runs synchronously on the main thread, so viewModel is set before the return.
    scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
    return scenario to viewModel
}

fun ComposeTestRule.click(label: String, inDialog: Boolean = false) {
    // In a dialog, the match is limited to nodes under it, so a label also shown behind the dialog
    // is not matched twice.
    val node = if (inDialog) onNode(hasText(label) and hasAnyAncestor(isDialog())) else onNodeWithText(label)
    // performScrollTo fails outside a scrollable container, and runCatching ignores that so the
    // click still happens.
    node.apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Runs the main looper and lets background work finish until the condition holds. */
fun ComposeTestRule.waitFor(seconds: Long = 20, condition: () -> Boolean) {
    // The deadline is wall-clock time. With the default 20 s, the loop runs 100 ms looper steps
    // plus 20 ms sleeps that let work on other threads progress.
    val deadline = System.currentTimeMillis() + seconds * 1_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in $seconds s")
}

/** Taps a board cell by its touch description, as a user of a screen reader would find it. */
fun ComposeTestRule.tapCell(viewModel: AppViewModel, cell: CellCoordinate) {
    val game = viewModel.uiState.value.game
    val rules = GameRuleRegistry.from(game.gameId)
    // Hints are used only on the player's own turn while the AI is idle. The description must be
    // built from the same hints as the screen, or no node matches.
    val hints = if (game.currentTurn == game.playerDisc && !game.aiThinking) game.legalMoves else emptySet()
    val description = rules.touchDescription(game.board, cell, game.currentTurn, game.selectedCoordinate, hints)
    onNodeWithContentDescription(description).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/**
 * Clears what an earlier test stored (the stores live as long as the test process), then runs the
 * stand-in server and points the app's services at it, as the README's start does.
 */
class StandInServerRule : ExternalResource() {
    lateinit var server: StandInServer

    /**
     * Before the server starts, the stores are reset to default preferences, with no saved game,
     * no local match, no recent rooms for any game and no cached catalog.
     */
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        runBlocking {
            UserPreferencesStorage(context).save(UserPreferences())
            GameStateStorage(context).apply {
                clearSavedGame()
                clearLocalMatch()
                GameId.entries.forEach { clearRecentRooms(it) }
            }
            GameCatalogStorage(context).clear()
        }
        server = StandInServer().start()
        // These properties point the app's services at this server, so they must be set before any
        // activity launches.
        System.setProperty("evvalin.httpsBaseUrl", server.httpsBaseUrl)
        System.setProperty("evvalin.websocketBaseUrl", server.websocketBaseUrl)
    }

    override fun after() {
        server.close()
        // Clearing them stops a later test from reaching the addresses of a closed server.
        System.clearProperty("evvalin.httpsBaseUrl")
        System.clearProperty("evvalin.websocketBaseUrl")
    }
}

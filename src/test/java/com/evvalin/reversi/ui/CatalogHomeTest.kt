/*
 * Checks that home shows the catalog fetched from StandInServer and, once the server is closed,
 * the cached copy with the same announcement. The first launch fills GameCatalogStorage, and the
 * relaunch falls back to it. A game's own manifest cannot be refreshed without the server, and its
 * error is recorded. The empty compose rule lets the test launch the app twice itself.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.evvalin.reversi.R
import com.evvalin.reversi.catalog.GameCatalogSource
import com.evvalin.reversi.games.GameId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogHomeTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun homeShowsTheServersCatalogThenItsCacheWhenTheServerIsDown() {
        val (first, vm) = launchApp()
        compose.openHome()
        compose.waitFor { vm.uiState.value.gameCatalogSource == GameCatalogSource.REMOTE_MANIFEST }
        compose.onNodeWithText(text(R.string.fmt_home_catalog_status, text(R.string.catalog_status_remote))).assertExists()
        // The announcement is read from state rather than written into the test, so the cached
        // launch is compared with exactly the text shown first.
        val announcement = vm.uiState.value.catalogHome.announcement!!
        compose.onNodeWithText(announcement).assertExists()
        first.close()
        // Closing the server before the relaunch makes every fetch on the second launch fail.
        server.server.close()

        val (_, cachedVm) = launchApp()
        compose.openHome()
        // Loading must end even though the fetch failed, which leaves the cached source on screen.
        compose.waitFor { !cachedVm.uiState.value.gameCatalogLoading }
        compose.onNodeWithText(text(R.string.fmt_home_catalog_status, text(R.string.catalog_status_cached))).assertExists()
        compose.onNodeWithText(announcement).assertExists()
        // The current game's manifest can't be refreshed either: its error is shown.
        compose.click(text(R.string.game_gomoku_title))
        compose.waitFor { cachedVm.uiState.value.currentGameId == GameId.GOMOKU && cachedVm.uiState.value.gameManifestError != null }
    }
}

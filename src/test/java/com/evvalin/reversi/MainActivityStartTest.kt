/*
 * Robolectric UI test that launches MainActivity and walks the first-run path: it moves past the
 * splash, grants the camera permission on the permissions page and checks that the home screen
 * lists the three games. The StandInServerRule has order 0, so it is running before the compose
 * rule (order 1) launches the activity.
 */
package com.evvalin.reversi

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.evvalin.reversi.ui.StandInServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = AppText.string(id)

    @Test
    fun splashThenPermissionsPageThenHomeWithTheThreeGames() {
        // The compose main clock is advanced by hand: 2,000 ms of virtual time moves past the
        // splash before the permissions title is asserted.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText(text(R.string.permissions_title)).assertExists()

        // The permission is granted on the shadow application before the allow button is tapped,
        // so the permission check that follows already sees CAMERA as granted.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText(text(R.string.scanner_permission_allow)).performClick()

        compose.onNodeWithText(text(R.string.home_single_player)).assertExists()
        listOf(R.string.game_reversi_title, R.string.game_gomoku_title, R.string.game_xiangqi_title).forEach {
            compose.onNodeWithText(text(it)).assertExists()
        }
    }
}

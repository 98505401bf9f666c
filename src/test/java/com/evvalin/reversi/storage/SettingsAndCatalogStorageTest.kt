/*
 * Round-trips UserPreferencesStorage and GameCatalogStorage under Robolectric. Preferences are
 * saved once with custom values and once with defaults, which checks both a full overwrite and a
 * reset. The catalog store holds the whole catalog and per-game manifests side by side, and one
 * clear removes both.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evvalin.reversi.catalog.RemoteCatalogHomeManifest
import com.evvalin.reversi.catalog.RemoteCatalogPlatformManifest
import com.evvalin.reversi.catalog.RemoteGameCatalogEntry
import com.evvalin.reversi.catalog.RemoteGameCatalogManifest
import com.evvalin.reversi.catalog.RemoteGameFrameworkType
import com.evvalin.reversi.catalog.RemoteGameManifest
import com.evvalin.reversi.catalog.RemoteGameRoomManifest
import com.evvalin.reversi.catalog.RemoteGameStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsAndCatalogStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun userPreferencesRoundTrip() = runBlocking {
        val storage = UserPreferencesStorage(context)
        // Every field is set, including the engine and voice strings and a rate and pitch other
        // than 1. A field lost on save would break the equality check.
        val custom = UserPreferences(
            playerNickname = "小林", soundEnabled = false, hapticEnabled = false, ttsEnabled = false,
            autoSpeak = false, highContrastBoard = true, speechEnginePackageName = "com.example.tts",
            speechVoiceName = "zh-CN-x", speechRate = 1.25f, speechPitch = 0.75f,
        )
        storage.save(custom)
        assertEquals(custom, storage.load())
        // Saving defaults afterwards must replace every custom value rather than merge with it.
        storage.save(UserPreferences())
        assertEquals(UserPreferences(), storage.load())
    }

    @Test
    fun catalogManifestsRoundTripAndClear() = runBlocking {
        val storage = GameCatalogStorage(context)
        // Clearing first stops a catalog left by an earlier test in this process from satisfying
        // load.
        storage.clear()
        assertNull(storage.load())

        // The entry mixes true and false flags and has an empty subtitle, so both booleans and
        // empty strings must survive storage.
        val entry = RemoteGameCatalogEntry(
            gameId = "GOMOKU", frameworkType = RemoteGameFrameworkType.BOARD, clientCapabilityId = "GOMOKU",
            status = RemoteGameStatus.GRAY, title = "五子棋", subtitle = "", sortOrder = 2,
            supportsSinglePlayer = true, supportsOnlineRoom = false, supportsSpectating = true, supportsReview = false,
            minimumProtocolVersion = 1, rulesVersion = "gomoku-1", layoutVersion = "board-1",
            room = RemoteGameRoomManifest(2, 4, 2, 2, 2, 2, allowSpectators = false),
        )
        val catalog = RemoteGameCatalogManifest(
            manifestVersion = "7", generatedAt = "2025-01-01T00:00:00Z", games = listOf(entry),
            platform = RemoteCatalogPlatformManifest(RemoteCatalogHomeManifest(title = "大厅", featuredGameIds = listOf("GOMOKU"))),
        )
        val single = RemoteGameManifest(manifestVersion = "7", generatedAt = "2025-01-01T00:00:00Z", game = entry)
        storage.save(catalog)
        storage.saveGameManifest(" gomoku ", single)
        assertEquals(catalog, storage.load())
        assertEquals(single, storage.loadGameManifest("GOMOKU")) // ids are trimmed and upper-cased

        // A single clear drops both the catalog and the per-game manifest.
        storage.clear()
        assertNull(storage.load())
        assertNull(storage.loadGameManifest("GOMOKU"))
    }
}

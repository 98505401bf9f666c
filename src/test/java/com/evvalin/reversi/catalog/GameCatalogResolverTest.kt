/*
 * Checks how GameCatalogResolver turns a server manifest into game lists for this client. resolve
 * keeps only enabled, runnable entries with a native module, in sort order, and normalises their
 * AI settings. resolveCatalog applies the same status, framework and version gates but also keeps
 * entries without native support, flagging them instead.
 */
package com.evvalin.reversi.catalog

import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameCatalogResolverTest {
    /**
     * Builds an entry that passes every gate unless a parameter says otherwise: enabled, BOARD
     * framework, no version minimums and a capability id equal to the game id. Title and subtitle
     * are blank so that the native fallback title is used.
     */
    private fun entry(
        gameId: String,
        sortOrder: Int,
        capabilityId: String = gameId,
        status: RemoteGameStatus = RemoteGameStatus.ENABLED,
        frameworkType: RemoteGameFrameworkType = RemoteGameFrameworkType.BOARD,
        minimumClientVersion: String? = null,
        minimumProtocolVersion: Int? = null,
        ai: RemoteGameAiManifest? = null,
    ) = RemoteGameCatalogEntry(
        gameId = gameId, frameworkType = frameworkType, clientCapabilityId = capabilityId, status = status,
        title = "", subtitle = "", sortOrder = sortOrder, supportsSinglePlayer = true, supportsOnlineRoom = true,
        supportsSpectating = true, supportsReview = true, minimumClientVersion = minimumClientVersion,
        minimumProtocolVersion = minimumProtocolVersion, rulesVersion = "1", layoutVersion = "1",
        room = RemoteGameRoomManifest(2, 2, 2, 2, 2, 2), ai = ai,
    )

    // The client is version 0.1.0, protocol 1, BOARD framework, capabilities = the native game ids.
    private val manifest = RemoteGameCatalogManifest(
        manifestVersion = "1",
        generatedAt = "2025-01-01T00:00:00Z",
        games = listOf(
            entry("XIANGQI", sortOrder = 30, minimumClientVersion = "0.1", minimumProtocolVersion = 1),
            entry("REVERSI", sortOrder = 10),
            entry("GOMOKU", sortOrder = 20, status = RemoteGameStatus.DISABLED),
            entry("CHESS", sortOrder = 40),
            entry("XIANGQI", sortOrder = 50, capabilityId = "XIANGQI_V2"),
            entry("POKER", sortOrder = 60, frameworkType = RemoteGameFrameworkType.CARD),
            entry("NEW_CLIENT", sortOrder = 70, capabilityId = "GOMOKU", minimumClientVersion = "0.2.0"),
            entry("NEW_PROTOCOL", sortOrder = 80, capabilityId = "GOMOKU", minimumProtocolVersion = 2),
        ),
    )

    @Test
    fun resolveKeepsOnlyEnabledNativeGamesTheClientCanRun() {
        // Sort order sets list order: REVERSI (10) comes before XIANGQI (30), even though the
        // manifest lists XIANGQI first.
        val games = GameCatalogResolver.resolve(manifest)
        // XIANGQI at 30 passes because "0.1" and protocol 1 do not exceed the client's 0.1.0 and
        // 1. Each other entry fails one gate: GOMOKU is disabled, CHESS has no native module,
        // XIANGQI_V2 is an unknown capability, POKER uses the CARD framework, NEW_CLIENT needs
        // 0.2.0 and NEW_PROTOCOL needs protocol 2.
        assertEquals(listOf("REVERSI", "XIANGQI"), games.map { it.serverGameId })
        assertEquals(listOf(GameId.REVERSI, GameId.XIANGQI), games.map { it.gameId })
        // A blank remote title falls back to the native module's title.
        assertEquals(GameCatalogResolver.localFallbackGames().first { it.gameId == GameId.REVERSI }.title, games[0].title)

        // AI difficulties are trimmed, upper-cased and deduplicated; unknown ones are dropped and the
        // default must be one of the supported levels.
        val ai = RemoteGameAiManifest(defaultDifficulty = "easy", supportedDifficulties = listOf(" master", "hard", "bogus", "HARD"))
        // The kept levels are MASTER then HARD, in first-seen order. "easy" is not among them, so
        // the default falls back to the first kept level, MASTER.
        val game = GameCatalogResolver.resolve(manifest.copy(games = listOf(entry("REVERSI", 1, ai = ai)))).single()
        assertEquals(listOf(AiDifficulty.MASTER, AiDifficulty.HARD), game.supportedAiDifficulties)
        assertEquals(AiDifficulty.MASTER, game.defaultAiDifficulty)
        val unknownOnly = RemoteGameAiManifest(defaultDifficulty = "hard", supportedDifficulties = listOf("bogus"))
        val fallback = GameCatalogResolver.resolve(manifest.copy(games = listOf(entry("REVERSI", 1, ai = unknownOnly)))).single()
        // When no listed level is known, every AiDifficulty entry is supported, and "hard" is then
        // accepted as the default.
        assertEquals(AiDifficulty.entries, fallback.supportedAiDifficulties)
        assertEquals(AiDifficulty.HARD, fallback.defaultAiDifficulty)
    }

    @Test
    fun resolveCatalogListsGamesWithoutNativeSupportButStillAppliesGates() {
        // Unlike resolve, native support is not a gate here: CHESS stays, while GOMOKU, POKER,
        // NEW_CLIENT and NEW_PROTOCOL are still dropped.
        val games = GameCatalogResolver.resolveCatalog(manifest)
        // isNativeSupported follows the capability id: the second XIANGQI entry (XIANGQI_V2) is
        // false, even though the next assertion still finds its native game.
        assertEquals(
            listOf("REVERSI" to true, "XIANGQI" to true, "CHESS" to false, "XIANGQI" to false),
            games.map { it.serverGameId to it.isNativeSupported },
        )
        // An unknown capability id falls back to the server game id to find the native game.
        assertEquals(listOf(GameId.REVERSI, GameId.XIANGQI, null, GameId.XIANGQI), games.map { it.nativeGameId })
    }
}

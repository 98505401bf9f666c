/*
 * Exercises GameStateStorage under Robolectric with the application context. A saved GameUiState
 * must round-trip, except that aiThinking comes back false. Recent rooms are kept newest first,
 * keyed by game and room code, and capped at eight. The stores outlive a single test, so each test
 * clears what it reads before it starts. Each body runs inside runBlocking, which waits until the
 * storage calls finish.
 */
package com.evvalin.reversi.storage

import androidx.test.core.app.ApplicationProvider
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.ui.GameUiState
import com.evvalin.reversi.ui.RecentRoomUi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameStateStorageTest {
    /**
     * One instance serves both tests, and its data comes from the shared application context. The
     * clearing at the start of each test keeps earlier data out of the checks.
     */
    private val storage = GameStateStorage(ApplicationProvider.getApplicationContext())

    @Test
    fun savedGameRoundTripsAndClears() = runBlocking {
        storage.clearSavedGame()
        assertNull(storage.load())

        val rules = GameRuleRegistry.from(GameId.XIANGQI)
        // A real Xiangqi move by WHITE from (9,1) to (7,2) means the saved board is not the
        // initial one. The !! relies on applyMove accepting this move.
        val move = GameMove(to = CellCoordinate(7, 2), from = CellCoordinate(9, 1))
        val board = rules.applyMove(rules.initialBoard(), Disc.WHITE, move)!!.board
        // Every persisted field gets a non-default value, such as HARD difficulty, a move history
        // and an announcement. A field dropped on save would then fail the equality check below.
        val saved = GameUiState(
            gameId = GameId.XIANGQI, board = board, currentTurn = Disc.BLACK, score = rules.score(board),
            playerDisc = Disc.WHITE, aiDisc = Disc.BLACK, aiParticipantIndex = 0, aiDifficulty = AiDifficulty.HARD,
            lastMoveLabel = "B10-C8", announcement = "轮到黑方", aiThinking = true,
            legalMoves = rules.legalMoves(board, Disc.BLACK), gameEnded = false,
            moveHistory = listOf("B10-C8", "H1-G3"), resultLabel = null,
        )
        storage.save(saved)

        val loaded = storage.load()!!
        // aiThinking is never restored; the other persisted fields come back unchanged.
        assertEquals(saved.copy(aiThinking = false), loaded)

        storage.clearSavedGame()
        assertNull(storage.load())
    }

    @Test
    fun recentRoomsAreNewestFirstDeduplicatedAndRemovable() = runBlocking {
        // Recent rooms are cleared one game at a time, so every GameId is cleared to start from an
        // empty list.
        GameId.entries.forEach { storage.clearRecentRooms(it) }
        // The label is built from the code, lastUsedAtMillis sets the order, and gameId defaults
        // to REVERSI.
        fun room(code: String, at: Long, gameId: GameId = GameId.REVERSI) = RecentRoomUi(gameId, code, "room $code", at)

        storage.saveRecentRoom(room("AAAAA1", 100))
        storage.saveRecentRoom(room("BBBBB2", 300, GameId.GOMOKU))
        storage.saveRecentRoom(room("CCCCC3", 200, GameId.XIANGQI).copy(roomId = "r3", createdByMe = true))
        // The order follows lastUsedAtMillis, not the order of saves, and it runs across games.
        // Times 300, 200 and 100 give BBBBB2, CCCCC3, AAAAA1.
        assertEquals(listOf("BBBBB2", "CCCCC3", "AAAAA1"), storage.loadRecentRooms().map { it.roomCode })
        // roomId and createdByMe must also survive the round trip.
        assertEquals(room("CCCCC3", 200, GameId.XIANGQI).copy(roomId = "r3", createdByMe = true), storage.loadRecentRooms()[1])

        // Saving the same game and code again replaces the entry and moves it to the front.
        storage.saveRecentRoom(room("AAAAA1", 400))
        assertEquals(listOf("AAAAA1", "BBBBB2", "CCCCC3"), storage.loadRecentRooms().map { it.roomCode })

        storage.removeRecentRoom(GameId.GOMOKU, "BBBBB2")
        // Removal matches both game and code. AAAAA1 was saved under REVERSI, so asking for it
        // under GOMOKU leaves it in place.
        storage.removeRecentRoom(GameId.GOMOKU, "AAAAA1") // wrong game: nothing removed
        assertEquals(listOf("AAAAA1", "CCCCC3"), storage.loadRecentRooms().map { it.roomCode })

        // At most eight rooms are kept, the oldest are dropped.
        (1..10).forEach { storage.saveRecentRoom(room("N0000$it".takeLast(6), 1_000L + it, GameId.GOMOKU)) }
        // The ten saves above use takeLast(6) so codes stay six characters: N00001 through N00009,
        // then 000010. Together with AAAAA1 and CCCCC3 that makes twelve rooms for eight places.
        val kept = storage.loadRecentRooms()
        assertEquals(8, kept.size)
        // The eight newest are times 1003 to 1010. Everything older is dropped: AAAAA1 at 400,
        // CCCCC3 at 200, and the rooms at 1001 and 1002.
        assertFalse(kept.any { it.lastUsedAtMillis < 1_003 })

        // Every room left is a GOMOKU room, so clearing that one game empties the list.
        storage.clearRecentRooms(GameId.GOMOKU)
        assertEquals(emptyList<RecentRoomUi>(), storage.loadRecentRooms())
    }
}

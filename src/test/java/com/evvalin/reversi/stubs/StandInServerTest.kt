/*
 * Runs StandInServer and talks to it only through HttpGameCatalogService and
 * HttpRoomSessionService. Each test gets a fresh server from setUp, which tearDown closes. Each
 * client's socket callback pushes realtime envelopes into its own LinkedBlockingQueue. await
 * drains that queue until an envelope matches, so the tests wait on what the server relays rather
 * than on fixed delays. Refused HTTP calls surface as RoomServiceHttpException, from which the
 * tests read status codes and messages.
 */
package com.evvalin.reversi.stubs

import com.evvalin.reversi.catalog.HttpGameCatalogService
import com.evvalin.reversi.online.CreateRoomRequest
import com.evvalin.reversi.online.HttpRoomSessionService
import com.evvalin.reversi.online.JoinRoomByRoomCodeRequest
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.online.RealtimeEnvelope
import com.evvalin.reversi.online.RoomRealtimeEvent
import com.evvalin.reversi.online.RoomServiceHttpException
import com.evvalin.reversi.online.RoomStatus
import com.evvalin.reversi.online.RoomSummary
import com.evvalin.reversi.online.StartAuthoritativeReversiMatchRequest
import com.evvalin.reversi.online.SubmitAuthoritativeReversiMoveRequest
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drives the stand-in server only through the app's own catalog and room clients. */
@RunWith(RobolectricTestRunner::class)
class StandInServerTest {
    private lateinit var server: StandInServer
    /**
     * ignoreUnknownKeys lets a room payload decode into RoomSummary even if the server sends
     * fields the model does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Before fun setUp() { server = StandInServer().start() }

    @After fun tearDown() = server.close()

    /**
     * Each call builds a new client, and the tests make one per player.
     */
    private fun client() = HttpRoomSessionService(httpsBaseUrl = server.httpsBaseUrl, websocketBaseUrl = server.websocketBaseUrl)

    /**
     * If the block succeeds, the null result cannot be cast and the test fails. A call that should
     * be refused therefore cannot pass silently.
     */
    private fun httpError(block: suspend () -> Unit) =
        runBlocking { runCatching { block() }.exceptionOrNull() as RoomServiceHttpException }

    /**
     * Envelopes that do not match are dropped, not put back. Each poll waits up to ten seconds, so
     * only ten quiet seconds end the wait with an error.
     */
    private fun LinkedBlockingQueue<RealtimeEnvelope>.await(test: (RealtimeEnvelope) -> Boolean): RealtimeEnvelope {
        while (true) {
            val envelope = poll(10, TimeUnit.SECONDS) ?: error("no matching envelope")
            if (test(envelope)) return envelope
        }
    }

    /**
     * Only ROOM_UPDATED envelopes carry a room. Any other type, or a missing room key, gives null,
     * which lets await conditions chain with ?.
     */
    private fun RealtimeEnvelope.room(): RoomSummary? =
        payload["room"]?.takeIf { messageType == "ROOM_UPDATED" }?.let { json.decodeFromJsonElement(RoomSummary.serializer(), it) }

    /**
     * Builds an envelope as a client would send it. Each one gets a fresh random messageId, and
     * string values are wrapped as JSON primitives.
     */
    private fun envelope(roomId: String, sessionId: String, seatId: String, type: String, action: String? = null, payload: Map<String, String> = emptyMap()) =
        RealtimeEnvelope(
            roomId = roomId, sessionId = sessionId, seatId = seatId, messageType = type, sentAt = System.currentTimeMillis(),
            messageId = UUID.randomUUID().toString(), actionType = action, payload = JsonObject(payload.mapValues { JsonPrimitive(it.value) }),
        )

    @Test
    fun catalogAndGameManifestDecode() = runBlocking {
        val catalog = HttpGameCatalogService(httpsBaseUrl = server.httpsBaseUrl)
        val manifest = catalog.fetchManifest()
        // The catalog lists the games in sortOrder 10, 20, 30.
        assertEquals(listOf("REVERSI", "GOMOKU", "XIANGQI"), manifest.games.map { it.gameId })
        assertEquals(listOf(10, 20, 30), manifest.games.map { it.sortOrder })
        // A lower-case id still finds the game and its official room.
        val xiangqi = catalog.fetchGameManifest("xiangqi").game
        assertEquals("中国象棋", xiangqi.title)
        assertEquals("官方中国象棋房", xiangqi.officialRoom?.roomName)
        // An unknown game id is refused with HTTP 404.
        assertEquals(404, httpError { catalog.fetchGameManifest("chess") }.statusCode)
    }

    @Test
    fun ownerApprovesJoinAndEnvelopesAreRelayed() = runBlocking {
        val owner = client()
        val guest = client()
        val created = owner.createRoom(CreateRoomRequest(gameId = "GOMOKU", ownerDisplayName = "甲"))
        val roomId = created.room.roomId
        val ownerInbox = LinkedBlockingQueue<RealtimeEnvelope>()
        val guestInbox = LinkedBlockingQueue<RealtimeEnvelope>()
        // The owner subscribes before the guest joins, so the owner's inbox sees every room update
        // from the join onward.
        owner.connectRealtime(roomId, created.ownerSessionId, created.ownerSessionSecret) { (it as? RoomRealtimeEvent.EnvelopeReceived)?.let { e -> ownerInbox += e.envelope } }
        // Joining by code does not seat the guest right away. The room waits in JOIN_PENDING for
        // the owner, and the guest and the room report the same pairCode.
        val joined = guest.joinByRoomCode(JoinRoomByRoomCodeRequest(created.room.roomCode, "GOMOKU", "乙"))
        assertEquals(RoomStatus.JOIN_PENDING, joined.room.status)
        assertEquals(joined.pairCode, joined.room.pairCode)
        guest.connectRealtime(roomId, joined.sessionId, joined.sessionSecret) { (it as? RoomRealtimeEvent.EnvelopeReceived)?.let { e -> guestInbox += e.envelope } }

        // Approval is a ROOM_ACTION envelope that names the seat the server gave the guest. Both
        // inboxes must then see seat index 1 become READY.
        owner.sendEnvelope(envelope(roomId, created.ownerSessionId, "seat-1", "ROOM_ACTION", "APPROVE_JOIN", mapOf("seatId" to joined.assignedSeatId)))
        for (inbox in listOf(ownerInbox, guestInbox)) {
            inbox.await { it.room()?.seats?.get(1)?.participantStatus == ParticipantStatus.READY }
        }
        guest.sendEnvelope(envelope(roomId, joined.sessionId, joined.assignedSeatId, "CHAT", payload = mapOf("text" to "你好")))
        val relayed = ownerInbox.await { it.messageType == "CHAT" }
        assertEquals(JsonPrimitive("你好"), relayed.payload["text"])
        // A serverSeq on the relayed copy shows the chat passed through the server.
        assertNotNull(relayed.serverSeq)

        // Cutting the guest's sockets on the server side must show the owner seat 1 as
        // DISCONNECTED.
        server.dropConnections(joined.sessionId)
        ownerInbox.await { it.room()?.seats?.get(1)?.participantStatus == ParticipantStatus.DISCONNECTED }

        // A well-formed code that matches no room gives 404 with a user-facing message.
        val unknown = httpError { guest.joinByRoomCode(JoinRoomByRoomCodeRequest("ZZZZZ2", "GOMOKU", "丙")) }
        assertEquals(404, unknown.statusCode)
        assertEquals("房间号不存在", unknown.userMessage)
        owner.disconnect()
    }

    @Test
    fun officialXiangqiRoomJudgesMoves() = runBlocking {
        val red = client()
        val black = client()
        // XIANGQI must list exactly one official public room, or single fails the test.
        val official = red.listPublicRooms("XIANGQI").single { it.isOfficial }
        val a = red.joinByRoomCode(JoinRoomByRoomCodeRequest(official.roomCode, "XIANGQI", "红方玩家"))
        val b = black.joinByRoomCode(JoinRoomByRoomCodeRequest(official.roomCode, "XIANGQI", "黑方玩家"))
        // In the official room the second joiner is READY at once, with no owner approval.
        assertEquals(ParticipantStatus.READY, b.room.seats[1].participantStatus)
        val roomId = a.room.roomId

        // The Reversi request types carry the session for Xiangqi too. The first joiner holds the
        // white seat and moves first.
        val started = red.startAuthoritativeXiangqiMatch(roomId, StartAuthoritativeReversiMatchRequest(a.sessionId, a.sessionSecret))
        assertEquals(a.assignedSeatId, started.whiteSeatId)
        assertEquals(a.assignedSeatId, started.currentTurnSeatId)
        assertTrue("B8-B5" in started.legalMoves)
        // Black moving before its turn is refused with 409.
        val early = httpError { black.submitAuthoritativeXiangqiMove(roomId, SubmitAuthoritativeReversiMoveRequest(b.sessionId, b.sessionSecret, "B3-B6")) }
        assertEquals(409, early.statusCode)

        // After one accepted move, stepIndex is 1 and positionHistory holds two positions.
        val moved = red.submitAuthoritativeXiangqiMove(roomId, SubmitAuthoritativeReversiMoveRequest(a.sessionId, a.sessionSecret, "B8-B5"))
        assertEquals(1, moved.snapshot.stepIndex)
        assertEquals(b.assignedSeatId, moved.currentTurnSeatId)
        assertEquals(2, moved.snapshot.positionHistory.size)
        // A move that is not legal is also refused with 409. The state fetched afterwards keeps
        // the board hash of the last accepted move.
        val illegal = httpError { black.submitAuthoritativeXiangqiMove(roomId, SubmitAuthoritativeReversiMoveRequest(b.sessionId, b.sessionSecret, "A1-A9")) }
        assertEquals(409, illegal.statusCode)
        assertEquals(moved.snapshot.boardHash, red.getAuthoritativeXiangqiState(roomId).snapshot.boardHash)
    }
}

/*
 * Exercises HttpRoomSessionService against a local MockWebServer. Each test queues a canned
 * response, calls the service inside runBlocking and checks how the reply is mapped. Error bodies
 * become RoomServiceHttpException with a status code and a user message, an unanswered call ends
 * in InterruptedIOException, and room JSON decodes into typed enums with unknown fields ignored
 * and absent ones defaulted. The server starts when the test instance is built and shuts down
 * after each test.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import java.io.InterruptedIOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpRoomSessionServiceTest {
    private val server = MockWebServer().apply { start() }
    /**
     * trimEnd drops the trailing slash from server.url("/"); the request path asserted in
     * getRoomDecodesTheRoomSummary shows the service adds its own leading slash.
     */
    private val service = HttpRoomSessionService(httpsBaseUrl = server.url("/").toString().trimEnd('/'))

    @After
    fun stop() = server.shutdown()

    /**
     * Each call consumes the single queued response. getRoom serves only as a request that
     * surfaces the failure.
     */
    private fun failureOf(code: Int, body: String): RoomServiceHttpException {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return assertThrows(RoomServiceHttpException::class.java) { runBlocking { service.getRoom("r1") } }
    }

    @Test
    fun errorBodiesBecomeUserMessages() {
        // A JSON message field overrides the status mapping and is trimmed of surrounding spaces.
        val error = failureOf(409, """{"message":"  座位已被占用  ","code":"SEAT_TAKEN"}""")
        assertEquals(409, error.statusCode)
        assertEquals("座位已被占用", error.userMessage)

        // Without a JSON message: HTML pages, empty bodies and other JSON map to app strings,
        // plain text gives its first line.
        val html = "\n  <!DOCTYPE html><html><body>Bad Gateway</body></html>"
        // The same HTML page gives different texts for 502 and 500, so without a JSON message the
        // status code picks the text.
        assertEquals(AppText.string(R.string.online_error_server_unavailable_retry), failureOf(502, html).userMessage)
        assertEquals(AppText.string(R.string.online_error_server_invalid_page), failureOf(500, html).userMessage)
        // An empty 404 body maps to room not found, and 403 JSON without a message field maps to
        // permission denied.
        assertEquals(AppText.string(R.string.online_error_room_not_found), failureOf(404, "").userMessage)
        assertEquals(AppText.string(R.string.online_error_permission_denied), failureOf(403, """{"error":"x"}""").userMessage)
        // Plain text gives only its first line, so "retry later" is dropped.
        assertEquals("rate limited", failureOf(429, "rate limited\nretry later").userMessage)
    }

    @Test
    fun aServerThatNeverAnswersFailsTheCall() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // The call runs on another thread so the hang is bounded by get with 60 s, and runCatching
        // keeps the exception as a value. NO_RESPONSE holds the connection without replying, so
        // only a client-side timeout can end the call.
        val call = CompletableFuture.supplyAsync { runCatching { runBlocking { service.checkServerHealth() } } }
        assertTrue(call.get(60, TimeUnit.SECONDS).exceptionOrNull() is InterruptedIOException)
    }

    @Test
    fun getRoomDecodesTheRoomSummary() = runBlocking {
        // newServerField is unknown to the client and must not break decoding, and allowSpectators
        // is absent from this body.
        server.enqueue(
            MockResponse().setBody(
                """{"roomId":"r1","roomCode":"K7Q2MD","gameId":"XIANGQI","visibility":"PRIVATE","capacity":2,
                "requiredPlayers":2,"ownerSeatId":"s1","authoritySeatId":"s1","status":"WAITING",
                "createdAt":"2025-01-01T00:00:00Z","expiresAt":"2025-01-01T01:00:00Z","connectedCount":1,
                "spectatorCount":0,"newServerField":{"x":1},"seats":[{"seatId":"s1","seatIndex":0,"seatLabel":"红方",
                "participantStatus":"READY","isOwner":true,"isAuthority":true,"displayName":"Lin"}]}""",
            ),
        )
        val room = service.getRoom("r1")
        // takeRequest returns the recorded request; the room id is placed in the path under
        // /api/v1/rooms/.
        assertEquals("/api/v1/rooms/r1", server.takeRequest().path)
        assertEquals("K7Q2MD", room.roomCode)
        assertEquals(RoomVisibility.PRIVATE, room.visibility)
        assertEquals(RoomStatus.WAITING, room.status)
        assertEquals(listOf("Lin"), room.seats.map { it.displayName })
        assertEquals(ParticipantStatus.READY, room.seats.single().participantStatus)
        assertEquals(true, room.allowSpectators) // absent field takes its default
    }
}

/*
 * Talks to a room server through JSON over HTTPS and through one WebSocket for live events. Each
 * REST operation builds a path and hands it to get or post, which encode the body with the shared
 * Json. Both end in request, which runs the call on the IO dispatcher and either decodes the reply
 * or throws RoomServiceHttpException, taking its text from extractErrorMessage. The realtime side
 * keeps at most one socket in webSocket, with activeRealtimeToken marking the current connection.
 * connectRealtime closes any earlier socket first, sendEnvelope needs a stored socket, and
 * disconnect clears both fields.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket

/**
 * The HTTP calls and the WebSocket share one OkHttpClient and one Json, so any change to either
 * default affects both transports.
 */
class HttpRoomSessionService(
    private val httpsBaseUrl: String = "https://rooms.example",
    private val websocketBaseUrl: String = "wss://rooms.example/ws",
    private val client: OkHttpClient = defaultClient(),
    internal val json: Json = defaultJson(),
) : RoomSessionService {
    @Volatile
    internal var webSocket: WebSocket? = null

    /**
     * Set to a fresh UUID on each connectRealtime and handed to that call's listener. disconnect
     * resets it to null, so after a reconnect the stored value equals only the newest listener's
     * token.
     */
    @Volatile
    internal var activeRealtimeToken: String? = null

    override suspend fun createRoom(request: CreateRoomRequest): CreateRoomResponse =
        post("/api/v1/rooms", CreateRoomRequest.serializer(), request)

    override suspend fun joinByTicket(
        roomId: String,
        request: JoinRoomByTicketRequest,
    ): JoinRoomResponse = post("/api/v1/rooms/$roomId/join-by-ticket", JoinRoomByTicketRequest.serializer(), request)

    override suspend fun spectateByTicket(
        roomId: String,
        request: SpectateRoomByTicketRequest,
    ): SpectateRoomResponse =
        post("/api/v1/rooms/$roomId/spectate-by-ticket", SpectateRoomByTicketRequest.serializer(), request)

    override suspend fun joinByRoomCode(
        request: JoinRoomByRoomCodeRequest,
    ): JoinRoomResponse = post("/api/v1/rooms/join-by-code", JoinRoomByRoomCodeRequest.serializer(), request)

    override suspend fun spectateByRoomCode(
        request: SpectateRoomByRoomCodeRequest,
    ): SpectateRoomResponse =
        post("/api/v1/rooms/spectate-by-code", SpectateRoomByRoomCodeRequest.serializer(), request)

    override suspend fun reconnect(
        roomId: String,
        request: ReconnectRequest,
    ): ReconnectResponse = post("/api/v1/rooms/$roomId/reconnect", ReconnectRequest.serializer(), request)

    /**
     * A plain GET with no body; the decoded type comes from the declared return type through the
     * reified get.
     */
    override suspend fun getAuthoritativeReversiState(
        roomId: String,
    ): AuthoritativeReversiState = get("/api/v1/rooms/$roomId/authoritative/reversi")

    override suspend fun startAuthoritativeReversiMatch(
        roomId: String,
        request: StartAuthoritativeReversiMatchRequest,
    ): AuthoritativeReversiState = post(
        "/api/v1/rooms/$roomId/authoritative/reversi/start",
        StartAuthoritativeReversiMatchRequest.serializer(),
        request,
    )

    override suspend fun submitAuthoritativeReversiMove(
        roomId: String,
        request: SubmitAuthoritativeReversiMoveRequest,
    ): AuthoritativeReversiState = post(
        "/api/v1/rooms/$roomId/authoritative/reversi/move",
        SubmitAuthoritativeReversiMoveRequest.serializer(),
        request,
    )

    /**
     * Gomoku, and xiangqi below, reuse the reversi request and state types; only the path segment
     * differs.
     */
    override suspend fun getAuthoritativeGomokuState(
        roomId: String,
    ): AuthoritativeReversiState = get("/api/v1/rooms/$roomId/authoritative/gomoku")

    override suspend fun startAuthoritativeGomokuMatch(
        roomId: String,
        request: StartAuthoritativeReversiMatchRequest,
    ): AuthoritativeReversiState = post(
        "/api/v1/rooms/$roomId/authoritative/gomoku/start",
        StartAuthoritativeReversiMatchRequest.serializer(),
        request,
    )

    override suspend fun submitAuthoritativeGomokuMove(
        roomId: String,
        request: SubmitAuthoritativeReversiMoveRequest,
    ): AuthoritativeReversiState = post(
        "/api/v1/rooms/$roomId/authoritative/gomoku/move",
        SubmitAuthoritativeReversiMoveRequest.serializer(),
        request,
    )

    override suspend fun getAuthoritativeXiangqiState(
        roomId: String,
    ): AuthoritativeReversiState = get("/api/v1/rooms/$roomId/authoritative/xiangqi")

    override suspend fun startAuthoritativeXiangqiMatch(
        roomId: String,
        request: StartAuthoritativeReversiMatchRequest,
    ): AuthoritativeReversiState = post(
        "/api/v1/rooms/$roomId/authoritative/xiangqi/start",
        StartAuthoritativeReversiMatchRequest.serializer(),
        request,
    )

    override suspend fun submitAuthoritativeXiangqiMove(
        roomId: String,
        request: SubmitAuthoritativeReversiMoveRequest,
    ): AuthoritativeReversiState = post(
        "/api/v1/rooms/$roomId/authoritative/xiangqi/move",
        SubmitAuthoritativeReversiMoveRequest.serializer(),
        request,
    )

    override suspend fun leaveRoom(
        roomId: String,
        request: LeaveRoomRequest,
    ) {
        // The type arguments are spelled out because the result is discarded. With T as Unit,
        // request skips decoding, so an empty success body is accepted.
        post<Unit, LeaveRoomRequest>("/api/v1/rooms/$roomId/leave", LeaveRoomRequest.serializer(), request)
    }

    override suspend fun closeRoom(
        roomId: String,
        request: CloseRoomRequest,
    ) {
        post<Unit, CloseRoomRequest>("/api/v1/rooms/$roomId/close", CloseRoomRequest.serializer(), request)
    }

    override suspend fun getRoom(roomId: String): RoomSummary =
        get("/api/v1/rooms/$roomId")

    override suspend fun listPublicRooms(gameId: String): List<PublicRoomSummary> =
        get("/api/v1/rooms/public?gameId=$gameId")

    override suspend fun updateReadyState(
        roomId: String,
        request: UpdateReadyStateRequest,
    ): RoomSummary = post("/api/v1/rooms/$roomId/ready", UpdateReadyStateRequest.serializer(), request)

    override suspend fun updateSpectatorPolicy(
        roomId: String,
        request: UpdateSpectatorPolicyRequest,
    ): RoomSummary =
        post("/api/v1/rooms/$roomId/spectator-policy", UpdateSpectatorPolicyRequest.serializer(), request)

    override suspend fun kickSeat(
        roomId: String,
        request: KickSeatRequest,
    ): RoomSummary = post("/api/v1/rooms/$roomId/kick", KickSeatRequest.serializer(), request)

    override suspend fun connectRealtime(
        roomId: String,
        sessionId: String,
        sessionSecret: String,
        onEvent: (RoomRealtimeEvent) -> Unit,
    ) {
        // Closing first keeps a single live socket. A second call for another room drops the
        // earlier socket with code 1000 and replaces the token.
        disconnect()
        // A new token is made before the request, so the listener below carries the value now
        // stored in activeRealtimeToken.
        val connectionToken = UUID.randomUUID().toString()
        activeRealtimeToken = connectionToken
        // roomId and sessionId travel in the query string, while the session secret goes only in a
        // request header.
        val request = Request.Builder()
            .url("$websocketBaseUrl?roomId=$roomId&sessionId=$sessionId")
            .header("X-Evvalin-Session-Secret", sessionSecret)
            .build()
        // The socket is stored before it opens, so the identity checks in the listener's failure
        // and close callbacks already match this socket during the handshake; the same socket is
        // stored again when the coroutine resumes.
        webSocket = suspendCancellableCoroutine { continuation ->
            val socket = client.newWebSocket(
                request,
                RealtimeSocketListener(this, connectionToken, continuation, onEvent),
            )
            webSocket = socket
            // The handler is registered after newWebSocket returns, so it receives the very socket
            // this call opened rather than whatever webSocket holds later.
            continuation.invokeOnCancellation(ConnectRealtimeCancelHandler(socket))
        }
    }

    override suspend fun sendEnvelope(envelope: RealtimeEnvelope) {
        // Encoding runs before the connection check, so a serialization error surfaces even when
        // no socket is stored.
        val text = json.encodeToString(RealtimeEnvelope.serializer(), envelope)
        val activeSocket = webSocket ?: error(AppText.string(R.string.online_error_not_connected))
        // OkHttp's send returns false when the message is not enqueued, for example when the
        // socket is closing or already closed. check then throws IllegalStateException with the
        // localized text.
        check(activeSocket.send(text)) { AppText.string(R.string.online_error_send_failed) }
    }

    override suspend fun disconnect() {
        // Code 1000 is a normal closure. With no socket, the safe call does nothing and only the
        // fields are reset.
        webSocket?.close(1000, "client_close")
        webSocket = null
        activeRealtimeToken = null
    }

    /**
     * reified T lets request test T::class and pick the decoder at each call site, which is why
     * these helpers are inline.
     */
    private suspend inline fun <reified T> get(path: String): T {
        val request = Request.Builder()
            .url(httpsBaseUrl + path)
            .get()
            .build()
        return request(request)
    }

    /**
     * B is not reified, so the caller passes its serializer explicitly. The body is always sent as
     * UTF-8 JSON.
     */
    private suspend inline fun <reified T, B> post(path: String, serializer: SerializationStrategy<B>, body: B): T {
        val requestBody = json.encodeToString(serializer, body)
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(httpsBaseUrl + path)
            .post(requestBody)
            .build()
        return request(request)
    }

    private suspend inline fun <reified T> request(request: Request): T {
        // execute blocks the thread, so it runs on Dispatchers.IO. use closes the response on
        // every path, including the throw below.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw RoomServiceHttpException(
                        statusCode = response.code,
                        userMessage = extractErrorMessage(response.code, bodyText),
                        rawBody = bodyText,
                    )
                }
                // Unit results skip parsing, since decodeFromString on an empty body would throw.
                // For other types a malformed body throws a serialization exception, not
                // RoomServiceHttpException.
                if (T::class == Unit::class) {
                    Unit as T
                } else {
                    json.decodeFromString(bodyText)
                }
            }
        }
    }

    /**
     * Picks the first usable source: the JSON message field, then an HTML check, then a plain
     * first line, then a fallback by status. For example, a body {"message":"  Room full "} gives
     * "Room full", and a 403 with body "Not allowed\ndetails" gives "Not allowed".
     */
    private fun extractErrorMessage(statusCode: Int, bodyText: String): String {
        // runCatching covers malformed JSON, a missing message field and an empty body, all of
        // which fall through to the next steps.
        val parsedMessage = runCatching {
            json.decodeFromString(ApiErrorResponse.serializer(), bodyText).message.trim()
        }.getOrNull()

        if (!parsedMessage.isNullOrBlank()) {
            return parsedMessage
        }

        if (looksLikeHtmlResponse(bodyText)) {
            return gatewayFailureMessage(statusCode)
        }

        val firstLine = bodyText.lineSequence()
            .firstOrNull()
            ?.trim()
            .orEmpty()
        // A first line starting with "{" is JSON that failed to parse above, so it is never shown
        // raw. A 409 with such a body falls through to the invalid-state text.
        if (firstLine.isNotBlank() && !firstLine.startsWith("{")) {
            if (looksLikeHtmlResponse(firstLine)) {
                return gatewayFailureMessage(statusCode)
            }
            return firstLine
        }

        // Any unlisted status, such as 500 or 418, gets the generic service-unavailable text.
        return when (statusCode) {
            400 -> AppText.string(R.string.online_error_bad_request)
            401, 403 -> AppText.string(R.string.online_error_permission_denied)
            404 -> AppText.string(R.string.online_error_room_not_found)
            409 -> AppText.string(R.string.online_error_invalid_state)
            502, 503, 504 -> gatewayFailureMessage(statusCode)
            else -> AppText.string(R.string.online_error_service_unavailable)
        }
    }

    /**
     * Only these four prefixes are matched, case-insensitively, after leading whitespace. A body
     * starting with another tag such as "<div" is not treated as HTML.
     */
    private fun looksLikeHtmlResponse(text: String): Boolean {
        val normalized = text.trimStart()
        return normalized.startsWith("<!DOCTYPE html", ignoreCase = true) ||
            normalized.startsWith("<html", ignoreCase = true) ||
            normalized.startsWith("<head", ignoreCase = true) ||
            normalized.startsWith("<body", ignoreCase = true)
    }

    /**
     * An HTML page on 502 to 504 asks the user to retry. Any other status with an HTML body, for
     * example 404, gets the invalid-page text.
     */
    private fun gatewayFailureMessage(statusCode: Int): String {
        return if (statusCode == 502 || statusCode == 503 || statusCode == 504) {
            AppText.string(R.string.online_error_server_unavailable_retry)
        } else {
            AppText.string(R.string.online_error_server_invalid_page)
        }
    }

    override suspend fun checkServerHealth() {
        // The body is ignored, so any 2xx status passes, and any other status throws through
        // request.
        get<Unit>("/health")
    }

    companion object {
        /**
         * ignoreUnknownKeys tolerates fields the server adds. encodeDefaults sends properties left
         * at their default values. explicitNulls = false leaves null properties out when encoding
         * and, when decoding, reads missing nullable fields as null.
         */
        private fun defaultJson(): Json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

        /**
         * A read or write timeout of 0 means no limit, which a long-lived WebSocket needs. Pings
         * every 25 seconds keep the socket alive and detect a dead peer. A plain HTTP call, and the
         * socket's handshake, must complete within 20 seconds; the open socket is not bound by it.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build()
    }
}

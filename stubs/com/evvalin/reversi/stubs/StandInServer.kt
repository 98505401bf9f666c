// Stand-in for the game's catalog and room server, used by the tests and the README's start
// command. It serves the paths of HttpGameCatalogService and HttpRoomSessionService on 127.0.0.1
// with MockWebServer, keeps the rooms in memory, relays realtime envelopes and judges the official
// rooms' matches with the project's GameRules.
package com.evvalin.reversi.stubs

import com.evvalin.reversi.catalog.RemoteCatalogHomeManifest
import com.evvalin.reversi.catalog.RemoteCatalogPlatformManifest
import com.evvalin.reversi.catalog.RemoteGameAiManifest
import com.evvalin.reversi.catalog.RemoteGameCatalogEntry
import com.evvalin.reversi.catalog.RemoteGameCatalogManifest
import com.evvalin.reversi.catalog.RemoteGameEntryManifest
import com.evvalin.reversi.catalog.RemoteGameFrameworkType
import com.evvalin.reversi.catalog.RemoteGameManifest
import com.evvalin.reversi.catalog.RemoteGamePresentationManifest
import com.evvalin.reversi.catalog.RemoteGameRoomManifest
import com.evvalin.reversi.catalog.RemoteGameStatus
import com.evvalin.reversi.catalog.RemoteOfficialRoomManifest
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.games.GameRules
import com.evvalin.reversi.online.ApiErrorResponse
import com.evvalin.reversi.online.AuthoritativeReversiState
import com.evvalin.reversi.online.CloseRoomRequest
import com.evvalin.reversi.online.CreateRoomRequest
import com.evvalin.reversi.online.CreateRoomResponse
import com.evvalin.reversi.online.JoinRoomByRoomCodeRequest
import com.evvalin.reversi.online.JoinRoomByTicketRequest
import com.evvalin.reversi.online.JoinRoomResponse
import com.evvalin.reversi.online.KickSeatRequest
import com.evvalin.reversi.online.LeaveRoomRequest
import com.evvalin.reversi.online.MatchSnapshot
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.online.ParticipantStatus.DISCONNECTED
import com.evvalin.reversi.online.ParticipantStatus.EMPTY
import com.evvalin.reversi.online.ParticipantStatus.JOIN_PENDING
import com.evvalin.reversi.online.ParticipantStatus.PLAYING
import com.evvalin.reversi.online.ParticipantStatus.READY
import com.evvalin.reversi.online.PublicRoomSummary
import com.evvalin.reversi.online.RealtimeEnvelope
import com.evvalin.reversi.online.ReconnectRequest
import com.evvalin.reversi.online.ReconnectResponse
import com.evvalin.reversi.online.RoomActionSummary
import com.evvalin.reversi.online.RoomStage
import com.evvalin.reversi.online.RoomStatus
import com.evvalin.reversi.online.RoomSummary
import com.evvalin.reversi.online.RoomVisibility
import com.evvalin.reversi.online.SeatSummary
import com.evvalin.reversi.online.SpectateRoomByRoomCodeRequest
import com.evvalin.reversi.online.SpectateRoomByTicketRequest
import com.evvalin.reversi.online.SpectateRoomResponse
import com.evvalin.reversi.online.StartAuthoritativeReversiMatchRequest
import com.evvalin.reversi.online.SubmitAuthoritativeReversiMoveRequest
import com.evvalin.reversi.online.UpdateReadyStateRequest
import com.evvalin.reversi.online.UpdateSpectatorPolicyRequest
import java.io.Closeable
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInServer : Closeable {
    private val server = MockWebServer()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val lock = Any()
    private val rooms = LinkedHashMap<String, Room>()
    private val random = SecureRandom()

    val httpsBaseUrl: String get() = "http://127.0.0.1:${server.port}"
    val websocketBaseUrl: String get() = "ws://127.0.0.1:${server.port}/ws"

    fun start(): StandInServer {
        synchronized(lock) {
            GameId.entries.forEach { id ->
                val module = GameModules.byId(id)
                val room = Room(id.name, "官方${module.title}房", RoomVisibility.PUBLIC, module.onlineRoomConfig.allowSpectators, 2, 2, true)
                rooms[room.id] = room
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun dropConnections(sessionId: String) {
        val doomed = synchronized(lock) { rooms.values.flatMap { r -> r.sockets.filterValues { it.id == sessionId }.keys } }
        // MockWebServer's sockets have no call to cancel, so the connection's input is closed,
        // which closes its TCP socket: both ends then fail as on a network drop.
        doomed.forEach { (STREAMS.get(it) as? RealWebSocket.Streams)?.source?.close() }
    }

    override fun close() = server.shutdown()

    private class HttpError(val code: Int, message: String) : Exception(message)

    private fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)
    private fun uuid() = UUID.randomUUID().toString()
    private inline fun <reified T> decode(body: String): T = json.decodeFromString(body)
    private inline fun <reified T> encode(value: T): String = json.encodeToString(value)
    private fun gameIdOf(name: String) = GameId.entries.find { it.name == name.trim().uppercase() } ?: fail(404, "游戏不存在")

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = request.requestUrl ?: fail(400, "请求无效")
        if (url.encodedPath == "/ws") {
            upgrade(url, request.getHeader("X-Evvalin-Session-Secret"))
        } else {
            val body = synchronized(lock) { route(request.method ?: "GET", url, request.body.readUtf8()) }
            MockResponse().setHeader("Content-Type", if (url.encodedPath == "/health") "text/plain" else JSON_TYPE).setBody(body)
        }
    } catch (e: HttpError) {
        errorResponse(e.code, e.message!!)
    } catch (e: IllegalArgumentException) {
        errorResponse(400, "请求内容无效")
    } catch (e: Exception) {
        errorResponse(500, "服务器内部错误")
    }

    private fun errorResponse(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", JSON_TYPE).setBody(encode(ApiErrorResponse(message)))

    private fun upgrade(url: HttpUrl, secret: String?): MockResponse = synchronized(lock) {
        val room = rooms[url.queryParameter("roomId")] ?: fail(401, "会话无效，无法连接房间")
        val session = room.sessions.find { it.id == url.queryParameter("sessionId") && it.secret == secret }
            ?: fail(401, "会话无效，无法连接房间")
        MockResponse().withWebSocketUpgrade(Listener(room, session))
    }

    private fun route(method: String, url: HttpUrl, body: String): String {
        val p = url.pathSegments
        val n = p.size
        val get = method == "GET"
        fun at(i: Int) = p.getOrElse(i) { "" }
        fun room(id: String) = rooms[id] ?: fail(404, "房间不存在")
        fun byCode(code: String) = rooms.values.find { it.code == code.trim().uppercase() } ?: fail(404, "房间号不存在")
        if (url.encodedPath == "/health") return "ok"
        if (at(0) != "api" || at(1) != "v1") fail(404, "接口不存在")
        return when {
            get && n == 3 && at(2) == "catalog" -> encode(
                RemoteGameCatalogManifest(
                    VERSION, Instant.now().toString(), GameId.entries.map(::entry),
                    RemoteCatalogPlatformManifest(RemoteCatalogHomeManifest("EvvaLin 棋盘游戏", "黑白棋、五子棋、中国象棋，单机联机都能玩", "官方房间全天开放，随时来对弈")),
                ),
            )
            get && n == 5 && at(2) == "games" && at(4) == "manifest" ->
                encode(RemoteGameManifest(VERSION, Instant.now().toString(), entry(gameIdOf(at(3)))))
            at(2) != "rooms" -> fail(404, "接口不存在")
            !get && n == 3 -> create(decode(body))
            !get && n == 4 && at(3) == "join-by-code" ->
                decode<JoinRoomByRoomCodeRequest>(body).let { encode(byCode(it.roomCode).join(it.expectedGameId, it.displayName)) }
            !get && n == 4 && at(3) == "spectate-by-code" ->
                decode<SpectateRoomByRoomCodeRequest>(body).let { encode(byCode(it.roomCode).spectate(it.expectedGameId, it.displayName)) }
            get && n == 4 && at(3) == "public" -> encode(publicRooms(url.queryParameter("gameId") ?: fail(400, "缺少游戏编号")))
            get && n == 4 -> encode(room(at(3)).summary())
            !get && n == 5 -> room(at(3)).post(at(4), body)
            at(4) == "authoritative" && (get && n == 6 || !get && n == 7) -> room(at(3)).authoritative(at(5), at(6), body)
            else -> fail(404, "接口不存在")
        }
    }

    private fun entry(id: GameId): RemoteGameCatalogEntry {
        val module = GameModules.byId(id)
        val c = module.onlineRoomConfig
        return RemoteGameCatalogEntry(
            gameId = id.name, frameworkType = RemoteGameFrameworkType.BOARD, clientCapabilityId = id.name,
            status = RemoteGameStatus.ENABLED, title = module.title, subtitle = module.subtitle, sortOrder = 10 * (id.ordinal + 1),
            supportsSinglePlayer = true, supportsOnlineRoom = true, supportsSpectating = true, supportsReview = true,
            rulesVersion = VERSION, layoutVersion = VERSION,
            room = RemoteGameRoomManifest(
                c.minCapacity, c.maxCapacity, c.defaultCapacity, c.minRequiredPlayers, c.maxRequiredPlayers,
                c.defaultRequiredPlayers, c.allowSpectators,
            ),
            officialRoom = RemoteOfficialRoomManifest(roomName = "官方${module.title}房", ownerDisplayName = OFFICIAL),
            presentation = RemoteGamePresentationManifest(homeBadge = "联机", homeDescription = "官方${module.title}房常驻开放，也可建房邀请好友"),
            entry = RemoteGameEntryManifest(defaultEntryMode = "QUICK_START"),
            ai = RemoteGameAiManifest(),
        )
    }

    private fun create(r: CreateRoomRequest): String {
        val config = GameModules.byId(gameIdOf(r.gameId)).onlineRoomConfig
        if (r.capacity !in config.minCapacity..config.maxCapacity ||
            r.requiredPlayers !in config.minRequiredPlayers..config.maxRequiredPlayersFor(r.capacity)
        ) {
            fail(400, "房间人数设置无效")
        }
        val room = Room(r.gameId.trim().uppercase(), r.roomName, r.visibility, r.allowSpectators, r.capacity, r.requiredPlayers, false)
        room.seats[0].apply { status = READY; name = r.ownerDisplayName }
        val owner = room.newSession(room.seats[0].id)
        rooms[room.id] = room
        val joinUrl = "$httpsBaseUrl/join?roomId=${room.id}&ticket=${room.ticket}&gameId=${room.gameId}"
        return encode(CreateRoomResponse(room.summary(), room.ticket, joinUrl, owner.id, owner.secret, owner.resumeToken))
    }

    private fun publicRooms(gameId: String) = rooms.values
        .filter { it.gameId == gameId && it.visibility == RoomVisibility.PUBLIC && it.status != RoomStatus.CLOSED && it.status != RoomStatus.EXPIRED }
        .map { r ->
            PublicRoomSummary(
                r.id, r.code, r.name, r.gameId, r.visibility, r.allowSpectators, r.isOfficial, r.status, r.requiredPlayers,
                occupiedPlayers = r.seats.count { it.status != EMPTY }, readyPlayers = r.seats.count { it.ready },
                spectatorCount = r.sessions.count { it.spectatorName != null },
                ownerDisplayName = if (r.isOfficial) OFFICIAL else r.seat(r.ownerSeatId)?.name.orEmpty(),
                roomStage = r.stage(), availableActions = r.actions(),
            )
        }

    private class Seat(val index: Int) {
        val id = "seat-${index + 1}"
        var status = EMPTY
        var before = EMPTY // the status a DISCONNECTED seat returns to
        var name: String? = null
        var ready = false
        var pairCode: String? = null
        val base get() = if (status == DISCONNECTED) before else status
        fun put(value: ParticipantStatus) {
            if (status == DISCONNECTED) before = value else status = value
        }
        fun clear() { status = EMPTY; name = null; ready = false; pairCode = null }
    }

    private class Session(val id: String, val secret: String, val seatId: String, val resumeToken: String, val spectatorName: String?) {
        var closedReason: String? = null
    }

    private class Match(val id: String, val rules: GameRules, val blackSeatId: String, val whiteSeatId: String) {
        var board: List<List<BoardPiece?>> = rules.initialBoard()
        var turn = rules.firstTurn
        var step = 0
        val history = mutableListOf(rules.boardHash(board))
        var finished = false
        var winner: Disc? = null
        val turnSeatId get() = when { finished -> null; turn == Disc.BLACK -> blackSeatId; turn == Disc.WHITE -> whiteSeatId; else -> null }
    }

    private inner class Room(
        val gameId: String, val name: String, val visibility: RoomVisibility, var allowSpectators: Boolean,
        val capacity: Int, val requiredPlayers: Int, val isOfficial: Boolean,
    ) {
        val id = uuid()
        val code: String = generateSequence { String(CharArray(6) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }) }
            .first { c -> c.any(Char::isDigit) && rooms.values.none { it.code == c } }
        val ticket = uuid()
        val createdAt: Instant = Instant.now()
        val ownerSeatId = if (isOfficial) "server" else "seat-1"
        val seats = List(capacity, ::Seat)
        val sessions = mutableListOf<Session>()
        val sockets = LinkedHashMap<WebSocket, Session>()
        var status = RoomStatus.WAITING
        var matchId: String? = null
        var match: Match? = null
        var seq = 0L
        var spectators = 0

        fun seat(id: String) = seats.find { it.id == id }
        fun newSession(seatId: String, spectatorName: String? = null, resumeToken: String = uuid()) =
            Session(uuid(), uuid(), seatId, resumeToken, spectatorName).also { sessions += it }
        fun auth(id: String, secret: String) = sessions.find { it.id == id && it.secret == secret } ?: fail(401, "会话无效，请重新进入房间")
        fun owner(id: String, secret: String) = auth(id, secret).also { if (it.seatId != ownerSeatId) fail(403, "只有房主可以这样做") }
        fun seatOf(s: Session) = seat(s.seatId) ?: fail(403, "观战者不能这样做")

        fun stage() = when (status) {
            RoomStatus.WAITING, RoomStatus.JOIN_PENDING -> RoomStage.WAITING
            RoomStatus.READY -> RoomStage.PREPARING
            RoomStatus.PLAYING -> RoomStage.PLAYING
            RoomStatus.RECOVERING -> RoomStage.RECOVERING
            RoomStatus.FINISHED -> RoomStage.FINISHED
            RoomStatus.CLOSED, RoomStatus.EXPIRED -> RoomStage.CLOSED
        }

        fun actions() = buildList {
            val starter = if (isOfficial) "PLAYER" else "OWNER"
            if (seats.any { it.base == JOIN_PENDING }) listOf("APPROVE_JOIN", "REJECT_JOIN").forEach { add(RoomActionSummary(it, "OWNER")) }
            when (status) {
                RoomStatus.WAITING, RoomStatus.JOIN_PENDING -> add(RoomActionSummary("READY_TOGGLE", "PLAYER"))
                RoomStatus.READY -> { add(RoomActionSummary("READY_TOGGLE", "PLAYER")); add(RoomActionSummary("START_MATCH", starter)) }
                RoomStatus.PLAYING -> listOf("SUBMIT_MOVE", "SURRENDER", "DRAW_RESPONSE").forEach { add(RoomActionSummary(it, "PLAYER")) }
                RoomStatus.FINISHED -> {
                    add(RoomActionSummary("VIEW_RESULT", "PLAYER")); add(RoomActionSummary("REMATCH", starter))
                    add(RoomActionSummary("REVIEW_MATCH", "SPECTATOR"))
                }
                else -> {}
            }
            if (!isOfficial && status != RoomStatus.CLOSED) add(RoomActionSummary("CLOSE_ROOM", "OWNER"))
        }

        fun summary(): RoomSummary {
            val pending = seats.firstOrNull { it.base == JOIN_PENDING }
            val watchers = sessions.mapNotNull { it.spectatorName }
            return RoomSummary(
                roomId = id, roomCode = code, roomName = name, gameId = gameId, visibility = visibility,
                allowSpectators = allowSpectators, isOfficial = isOfficial, capacity = capacity, requiredPlayers = requiredPlayers,
                ownerSeatId = ownerSeatId, authoritySeatId = ownerSeatId, status = status, createdAt = createdAt.toString(),
                expiresAt = createdAt.plus(2, ChronoUnit.HOURS).toString(), pairCode = pending?.pairCode,
                pendingApprovalSeatId = pending?.id, matchId = matchId, connectedCount = sockets.values.distinct().size,
                spectatorCount = watchers.size, spectatorDisplayNames = watchers,
                seats = seats.map {
                    SeatSummary(it.id, it.index, "${it.index + 1}号位", it.status, it.id == ownerSeatId, it.id == ownerSeatId, it.name, it.ready)
                },
                roomStage = stage(), availableActions = actions(),
            )
        }

        fun send(to: Collection<WebSocket>, type: String, vararg payload: Pair<String, JsonElement>) {
            val envelope = RealtimeEnvelope(
                roomId = id, sessionId = "server", seatId = "server", messageType = type, sentAt = System.currentTimeMillis(),
                messageId = uuid(), serverSeq = ++seq, payload = JsonObject(mapOf(*payload)),
            )
            val text = encode(envelope)
            to.forEach { it.send(text) }
        }

        // Recomputes the waiting status, then shows the room to every open socket.
        fun changed() {
            val busy = status == RoomStatus.CLOSED || status == RoomStatus.PLAYING ||
                status == RoomStatus.FINISHED && seats.none { it.ready }
            if (!busy) {
                status = when {
                    seats.any { it.base == JOIN_PENDING } -> RoomStatus.JOIN_PENDING
                    seats.count { it.status == READY && it.ready } >= requiredPlayers -> RoomStatus.READY
                    else -> RoomStatus.WAITING
                }
            }
            send(sockets.keys, "ROOM_UPDATED", "room" to json.encodeToJsonElement(summary()))
        }

        // Closes the chosen sessions' sockets, each told why first when a reason is given.
        fun hangUp(reason: String?, which: (Session) -> Boolean) {
            sockets.filterValues(which).forEach { (ws, s) ->
                sockets.remove(ws)
                s.closedReason = reason
                tellClosed(ws, s)
            }
        }

        fun tellClosed(ws: WebSocket, s: Session) {
            s.closedReason?.let { send(listOf(ws), "ROOM_CLOSED", "reason" to JsonPrimitive(it), "room" to json.encodeToJsonElement(summary())) }
            ws.close(1000, s.closedReason)
        }

        // A session's socket that opens after its eviction is still told why.
        fun evict(seatId: String, reason: String?) {
            seat(seatId)?.clear()
            sessions.filter { it.seatId == seatId }.forEach { it.closedReason = reason }
            sessions.removeAll { it.seatId == seatId }
            hangUp(reason) { it.seatId == seatId }
        }

        fun admit(expectedGameId: String) {
            if (expectedGameId != gameId) fail(409, "这个房间不是该游戏的房间")
            if (status == RoomStatus.CLOSED || status == RoomStatus.EXPIRED) fail(409, "房间已关闭")
        }

        fun join(expectedGameId: String, displayName: String): JoinRoomResponse {
            admit(expectedGameId)
            val seat = seats.firstOrNull { it.status == EMPTY } ?: fail(409, "房间已满")
            seat.apply { name = displayName; pairCode = "%04d".format(random.nextInt(10_000)); status = if (isOfficial) READY else JOIN_PENDING }
            val s = newSession(seat.id)
            changed()
            return JoinRoomResponse(summary(), seat.id, seat.pairCode!!, s.id, s.secret, s.resumeToken)
        }

        fun spectate(expectedGameId: String, displayName: String): SpectateRoomResponse {
            admit(expectedGameId)
            if (!allowSpectators) fail(403, "这个房间不允许观战")
            val s = newSession("spectator-${++spectators}", displayName)
            changed()
            return SpectateRoomResponse(summary(), s.seatId, s.id, s.secret, s.resumeToken)
        }

        fun closeRoom() {
            status = RoomStatus.CLOSED
            hangUp("closed_by_owner") { it.seatId != ownerSeatId }
            hangUp(null) { true }
            sessions.clear()
        }

        fun post(action: String, body: String): String = when (action) {
            "join-by-ticket" -> decode<JoinRoomByTicketRequest>(body).let {
                if (it.joinTicket != ticket) fail(404, "邀请已失效")
                encode(join(it.expectedGameId, it.displayName))
            }
            "spectate-by-ticket" -> decode<SpectateRoomByTicketRequest>(body).let {
                if (it.joinTicket != ticket) fail(404, "邀请已失效")
                encode(spectate(it.expectedGameId, it.displayName))
            }
            "reconnect" -> {
                val old = decode<ReconnectRequest>(body).let { r -> sessions.find { it.resumeToken == r.resumeToken } } ?: fail(404, "恢复凭证无效")
                sessions -= old
                hangUp(null) { it === old }
                val s = newSession(old.seatId, old.spectatorName, old.resumeToken)
                changed()
                encode(ReconnectResponse(summary(), s.seatId, s.id, s.secret))
            }
            "ready" -> decode<UpdateReadyStateRequest>(body).let {
                val seat = seatOf(auth(it.sessionId, it.sessionSecret))
                if (seat.base == JOIN_PENDING) fail(409, "请等待房主同意加入")
                seat.ready = it.ready
                changed()
                encode(summary())
            }
            "spectator-policy" -> decode<UpdateSpectatorPolicyRequest>(body).let { r ->
                owner(r.sessionId, r.sessionSecret)
                allowSpectators = r.allowSpectators
                if (!allowSpectators) sessions.filter { it.spectatorName != null }.forEach { evict(it.seatId, "spectators_disabled") }
                changed()
                encode(summary())
            }
            "kick" -> decode<KickSeatRequest>(body).let { r ->
                owner(r.sessionId, r.sessionSecret)
                if (r.targetSeatId == ownerSeatId) fail(409, "不能移出房主")
                if (seat(r.targetSeatId) == null && sessions.none { it.seatId == r.targetSeatId }) fail(404, "座位不存在")
                evict(r.targetSeatId, "kicked")
                changed()
                encode(summary())
            }
            "leave" -> decode<LeaveRoomRequest>(body).let {
                val s = auth(it.sessionId, it.sessionSecret)
                if (s.seatId == ownerSeatId) closeRoom() else { evict(s.seatId, null); changed() }
                ""
            }
            "close" -> decode<CloseRoomRequest>(body).let { owner(it.sessionId, it.sessionSecret); closeRoom(); "" }
            else -> fail(404, "接口不存在")
        }

        fun beginMatch(newMatchId: String) {
            status = RoomStatus.PLAYING
            matchId = newMatchId
            seats.filter { it.base == READY || it.base == PLAYING }.forEach { it.put(PLAYING); it.ready = false }
        }

        fun finishMatch() {
            status = RoomStatus.FINISHED
            seats.filter { it.base == PLAYING }.forEach { it.put(READY) }
        }

        fun authoritative(game: String, action: String, body: String): String {
            val gid = GameId.entries.find { it.name.equals(game, ignoreCase = true) } ?: fail(404, "游戏不存在")
            if (gid.name != gameId || !isOfficial) fail(409, "这个房间不由服务器裁判")
            val rules = GameRuleRegistry.from(gid)
            when (action) {
                "start" -> {
                    val r = decode<StartAuthoritativeReversiMatchRequest>(body)
                    seatOf(auth(r.sessionId, r.sessionSecret))
                    if (seats.any { it.status == EMPTY || it.base == JOIN_PENDING }) fail(409, "需要两位玩家都入座")
                    val (first, second) = seats[0].id to seats[1].id
                    val m = if (rules.firstTurn == Disc.BLACK) Match(uuid(), rules, first, second) else Match(uuid(), rules, second, first)
                    match = m
                    beginMatch(m.id)
                }
                "move" -> {
                    val r = decode<SubmitAuthoritativeReversiMoveRequest>(body)
                    val s = auth(r.sessionId, r.sessionSecret)
                    val m = match ?: fail(409, "对局尚未开始")
                    if (m.turnSeatId != s.seatId) fail(409, "还没轮到你")
                    val move = GameMove.fromEncoded(r.coordinate, rules.boardDimensions.rows, rules.boardDimensions.columns)
                        ?: fail(400, "落子坐标无效")
                    val result = rules.applyMove(m.board, m.turn, move) ?: fail(409, "这步棋不合规则")
                    m.board = result.board
                    m.turn = result.nextTurn
                    m.step++
                    m.history += rules.boardHash(m.board)
                    if (result.gameEnded) {
                        m.finished = true
                        m.winner = rules.winner(m.board)
                        finishMatch()
                    }
                }
            }
            val state = state(match ?: fail(409, "对局尚未开始"))
            if (action.isNotEmpty()) send(sockets.keys, "AUTHORITATIVE_STATE", "state" to json.encodeToJsonElement(state))
            return encode(state)
        }

        fun state(m: Match): AuthoritativeReversiState {
            val r = m.rules
            val b = m.board
            val score = r.score(b)
            val legal = when {
                m.finished -> emptyList()
                r.id == GameId.XIANGQI -> r.legalMoves(b, m.turn).flatMap { from -> r.legalMoves(b, m.turn, from).map { GameMove(it, from).encoded } }
                else -> r.legalMoves(b, m.turn).map { it.label }
            }
            return AuthoritativeReversiState(
                room = summary(),
                snapshot = MatchSnapshot(
                    roomId = id, matchId = m.id, gameId = gameId, stepIndex = m.step, boardHash = r.boardHash(b),
                    currentTurn = m.turn.name, encodedBoard = r.encodeBoard(b), resultState = if (m.finished) "FINISHED" else null,
                    positionHistory = m.history.toList(), updatedAt = Instant.now().toString(),
                ),
                blackSeatId = m.blackSeatId, whiteSeatId = m.whiteSeatId, currentTurnSeatId = m.turnSeatId, legalMoves = legal,
                blackScore = score.black, whiteScore = score.white, winnerDisc = m.winner?.name,
                resultLabel = if (!m.finished) null else m.winner?.let { r.sideLabel(it) + "获胜" } ?: "和棋",
            )
        }

        fun opened(ws: WebSocket, s: Session) {
            if (s !in sessions) return tellClosed(ws, s)
            sockets[ws] = s
            seat(s.seatId)?.let { if (it.status == DISCONNECTED) it.status = it.before }
            changed()
        }

        fun gone(ws: WebSocket) {
            val s = sockets.remove(ws) ?: return
            seat(s.seatId)?.takeIf { it.status != EMPTY && it.status != DISCONNECTED && sockets.values.none { o -> o.seatId == it.id } }
                ?.let { it.before = it.status; it.status = DISCONNECTED }
            changed()
        }

        fun received(ws: WebSocket, text: String) {
            val s = sockets[ws] ?: return
            val envelope = runCatching { decode<RealtimeEnvelope>(text) }.getOrNull() ?: return
            if (envelope.roomId != id || envelope.sessionId != s.id) return
            if (envelope.messageType == "ROOM_ACTION" && envelope.actionType in setOf("APPROVE_JOIN", "REJECT_JOIN")) {
                val seat = (envelope.payload["seatId"] as? JsonPrimitive)?.contentOrNull?.let(::seat) ?: return
                if (s.seatId != ownerSeatId || seat.base != JOIN_PENDING) return
                if (envelope.actionType == "APPROVE_JOIN") seat.put(READY) else evict(seat.id, "admin_rejected")
                return changed()
            }
            val relayed = encode(envelope.copy(serverSeq = ++seq))
            sockets.keys.filter { it !== ws }.forEach { it.send(relayed) }
            when (envelope.messageType) {
                "MATCH_CONFIG" -> beginMatch(envelope.matchId ?: uuid())
                "GAME_FINISHED" -> finishMatch()
                else -> return
            }
            changed()
        }
    }

    private inner class Listener(val room: Room, val session: Session) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) { room.opened(webSocket, session) }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) { room.received(webSocket, text) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { room.gone(webSocket) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { room.gone(webSocket) }
    }

    private companion object {
        const val VERSION = "standin-1"
        const val OFFICIAL = "官方"
        const val JSON_TYPE = "application/json; charset=utf-8"
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val STREAMS = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
    }
}

/*
 * Persists three independent records in the app's Preferences DataStore: a single-player game
 * against the AI, one local multiplayer match, and a capped list of recent rooms. Each save writes
 * a whole record inside one DataStore edit transaction. Each load reads one snapshot and rebuilds
 * a UI state, falling back to defaults for missing or unparseable entries and recomputing derived
 * values such as score and legal moves from the decoded board. Boards go through the game's rule
 * set (GameRuleRegistry), which encodes them on save and decodes them on load. Lists are joined
 * with a control-character separator or written as JSON.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.XiangqiRepetitionRules
import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.online.SeatSummary
import com.evvalin.reversi.ui.GameUiState
import com.evvalin.reversi.ui.LocalMultiplayerUiState
import com.evvalin.reversi.ui.LocalPlayerRole
import com.evvalin.reversi.ui.RecentRoomUi
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GameStateStorage(private val context: Context) {

    /**
     * Preference keys for all three records; the strings are the names on disk, so renaming one
     * leaves the old value unreadable and the loader falls back to its default. Keys without the
     * local_ prefix belong to the single-player save, local_ keys to the multiplayer match, and
     * recent_rooms to the room list.
     */
    private object Keys {
        val hasSave = booleanPreferencesKey("has_save")
        val gameId = stringPreferencesKey("game_id")
        val board = stringPreferencesKey("board")
        val currentTurn = stringPreferencesKey("current_turn")
        val playerDisc = stringPreferencesKey("player_disc")
        val aiDisc = stringPreferencesKey("ai_disc")
        val aiParticipantIndex = intPreferencesKey("ai_participant_index")
        val aiDifficulty = stringPreferencesKey("ai_difficulty")
        val lastMoveLabel = stringPreferencesKey("last_move_label")
        val announcement = stringPreferencesKey("announcement")
        val aiThinking = booleanPreferencesKey("ai_thinking")
        val gameEnded = booleanPreferencesKey("game_ended")
        val moveHistory = stringPreferencesKey("move_history")
        val resultLabel = stringPreferencesKey("result_label")
        val hasLocalMatch = booleanPreferencesKey("has_local_match")
        val localGameId = stringPreferencesKey("local_game_id")
        val localBoard = stringPreferencesKey("local_board")
        val localCurrentTurn = stringPreferencesKey("local_current_turn")
        val localStatusText = stringPreferencesKey("local_status_text")
        val localSessionPhaseLabel = stringPreferencesKey("local_session_phase_label")
        val localConnectedEndpointName = stringPreferencesKey("local_connected_endpoint_name")
        val localRoomId = stringPreferencesKey("local_room_id")
        val localRoomCode = stringPreferencesKey("local_room_code")
        val localRoomName = stringPreferencesKey("local_room_name")
        val localJoinUrl = stringPreferencesKey("local_join_url")
        val localRoomStatus = stringPreferencesKey("local_room_status")
        val localAllowSpectators = booleanPreferencesKey("local_allow_spectators")
        val localIsOfficial = booleanPreferencesKey("local_is_official")
        val localConnectedPlayerCount = intPreferencesKey("local_connected_player_count")
        val localSpectatorCount = intPreferencesKey("local_spectator_count")
        val localSpectatorDisplayNames = stringPreferencesKey("local_spectator_display_names")
        val localRequiredPlayerCount = intPreferencesKey("local_required_player_count")
        val localSeatId = stringPreferencesKey("local_seat_id")
        val localSessionId = stringPreferencesKey("local_session_id")
        val localSessionSecret = stringPreferencesKey("local_session_secret")
        val localResumeToken = stringPreferencesKey("local_resume_token")
        val localCurrentTurnSeatId = stringPreferencesKey("local_current_turn_seat_id")
        val localSeats = stringPreferencesKey("local_seats")
        val localPendingApprovalSeatId = stringPreferencesKey("local_pending_approval_seat_id")
        val localAuthDigits = stringPreferencesKey("local_auth_digits")
        val localMoveLog = stringPreferencesKey("local_move_log")
        val localPositionHistory = stringPreferencesKey("local_position_history")
        val localGameReady = booleanPreferencesKey("local_game_ready")
        val localPlayerRole = stringPreferencesKey("local_player_role")
        val localPlayerDisc = stringPreferencesKey("local_player_disc")
        val localLastMoveLabel = stringPreferencesKey("local_last_move_label")
        val localStepIndex = intPreferencesKey("local_step_index")
        val localBoardHash = stringPreferencesKey("local_board_hash")
        val localResultLabel = stringPreferencesKey("local_result_label")
        val localRecoveryStatus = stringPreferencesKey("local_recovery_status")
        val localLastMoveCoordinate = stringPreferencesKey("local_last_move_coordinate")
        val recentRooms = stringPreferencesKey("recent_rooms")
    }

    /**
     * ignoreUnknownKeys lets stored JSON that has fields the current SeatSummary or RecentRoomUi
     * lack still decode, and explicitNulls = false omits null properties from the written JSON
     * instead of writing them as null.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }

    /**
     * All fields are written in one edit block, so DataStore applies them together and a reader
     * never sees half a save; the has_save flag is what load checks before reading anything else.
     */
    suspend fun save(state: GameUiState) {
        val rules = GameRuleRegistry.from(state.gameId)
        context.gameDataStore.edit { preferences ->
            preferences[Keys.gameId] = state.gameId.name
            // Stores the rules' boardHash string as the board itself; load hands this string to
            // decodeBoard, so for each game these two functions must round-trip.
            preferences[Keys.board] = rules.boardHash(state.board)
            preferences[Keys.currentTurn] = state.currentTurn.name
            preferences[Keys.playerDisc] = state.playerDisc.name
            preferences[Keys.aiDisc] = state.aiDisc.name
            preferences[Keys.aiParticipantIndex] = state.aiParticipantIndex
            preferences[Keys.aiDifficulty] = state.aiDifficulty.name
            preferences[Keys.lastMoveLabel] = state.lastMoveLabel
            preferences[Keys.announcement] = state.announcement
            preferences[Keys.aiThinking] = state.aiThinking
            preferences[Keys.gameEnded] = state.gameEnded
            preferences[Keys.moveHistory] = state.moveHistory.joinToString(SEPARATOR)
            // A null result is stored as an empty string, and load turns a blank value back into
            // null.
            preferences[Keys.resultLabel] = state.resultLabel.orEmpty()
            preferences[Keys.hasSave] = true
        }
    }

    /**
     * Returns null when no save flag is set or the board cannot be decoded; any other missing or
     * invalid field falls back to a default instead of failing the load.
     */
    suspend fun load(): GameUiState? {
        val preferences = context.gameDataStore.data.first()
        if (preferences[Keys.hasSave] != true) return null
        // An unknown or renamed enum name makes valueOf throw, and runCatching turns that into the
        // fallback to the currently selected game module.
        val gameId = preferences[Keys.gameId]?.let { value -> runCatching { GameId.valueOf(value) }.getOrNull() } ?: GameModules.current().id
        val rules = GameRuleRegistry.from(gameId)
        // A missing board aborts the whole load even if has_save is true, because score and legal
        // moves are derived from it.
        val board = preferences[Keys.board]?.let(rules::decodeBoard) ?: return null
        val currentTurn = preferences[Keys.currentTurn]?.let { value -> runCatching { Disc.valueOf(value) }.getOrNull() } ?: rules.firstTurn
        val playerDisc = preferences[Keys.playerDisc]?.let { value -> runCatching { Disc.valueOf(value) }.getOrNull() } ?: Disc.BLACK
        val aiDisc = preferences[Keys.aiDisc]?.let { value -> runCatching { Disc.valueOf(value) }.getOrNull() } ?: Disc.WHITE
        val aiParticipantIndex = preferences[Keys.aiParticipantIndex] ?: 1
        val aiDifficulty = preferences[Keys.aiDifficulty]?.let { value -> runCatching { AiDifficulty.valueOf(value) }.getOrNull() } ?: AiDifficulty.NORMAL
        // An empty stored string means no moves, so this avoids split returning a list holding one
        // empty string.
        val moveHistory = preferences[Keys.moveHistory].orEmpty().let { value ->
            if (value.isBlank()) emptyList() else value.split(SEPARATOR)
        }
        val currentModule = GameModules.byId(gameId)
        // Score is never stored; it is recomputed from the decoded board each time.
        val score = rules.score(board)
        val ended = preferences[Keys.gameEnded] ?: false
        // aiThinking is always restored as false whatever was stored, and legal moves are
        // recomputed for the restored turn unless the game had ended, in which case none are
        // offered.
        return GameUiState(
            gameId = gameId,
            board = board,
            currentTurn = currentTurn,
            score = score,
            playerDisc = playerDisc,
            aiDisc = aiDisc,
            aiParticipantIndex = aiParticipantIndex,
            aiDifficulty = aiDifficulty,
            lastMoveLabel = preferences[Keys.lastMoveLabel].orEmpty().ifBlank { AppText.string(R.string.default_last_move_none) },
            announcement = preferences[Keys.announcement].orEmpty().ifBlank { AppText.string(R.string.storage_resume_announcement, currentModule.title) },
            aiThinking = false,
            legalMoves = if (ended) emptySet() else rules.legalMoves(board, currentTurn),
            gameEnded = ended,
            moveHistory = moveHistory,
            resultLabel = preferences[Keys.resultLabel]?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Writes the full multiplayer match, including session credentials, in a single edit; nullable
     * strings are stored as empty strings and read back as null by loadLocalMatch.
     */
    suspend fun saveLocalMatch(state: LocalMultiplayerUiState) {
        val rules = GameRuleRegistry.from(state.gameId)
        context.gameDataStore.edit { preferences ->
            preferences[Keys.hasLocalMatch] = true
            preferences[Keys.localGameId] = state.gameId.name
            preferences[Keys.localBoard] = rules.boardHash(state.board)
            preferences[Keys.localCurrentTurn] = state.currentTurn.name
            preferences[Keys.localStatusText] = state.statusText
            preferences[Keys.localSessionPhaseLabel] = state.sessionPhaseLabel
            preferences[Keys.localConnectedEndpointName] = state.connectedEndpointName.orEmpty()
            preferences[Keys.localRoomId] = state.roomId.orEmpty()
            preferences[Keys.localRoomCode] = state.roomCode.orEmpty()
            preferences[Keys.localRoomName] = state.roomName.orEmpty()
            preferences[Keys.localJoinUrl] = state.joinUrl.orEmpty()
            preferences[Keys.localRoomStatus] = state.roomStatus.orEmpty()
            preferences[Keys.localAllowSpectators] = state.allowSpectators
            preferences[Keys.localIsOfficial] = state.isOfficial
            preferences[Keys.localConnectedPlayerCount] = state.connectedPlayerCount
            preferences[Keys.localSpectatorCount] = state.spectatorCount
            preferences[Keys.localSpectatorDisplayNames] = state.spectatorDisplayNames.joinToString(SEPARATOR)
            preferences[Keys.localRequiredPlayerCount] = state.requiredPlayerCount
            preferences[Keys.localSeatId] = state.seatId.orEmpty()
            preferences[Keys.localSessionId] = state.sessionId.orEmpty()
            preferences[Keys.localSessionSecret] = state.sessionSecret.orEmpty()
            preferences[Keys.localResumeToken] = state.resumeToken.orEmpty()
            preferences[Keys.localCurrentTurnSeatId] = state.currentTurnSeatId.orEmpty()
            // Seats are stored as a JSON array, decoded with the same Json instance in
            // loadLocalMatch.
            preferences[Keys.localSeats] = json.encodeToString(state.seats)
            preferences[Keys.localPendingApprovalSeatId] = state.pendingApprovalSeatId.orEmpty()
            preferences[Keys.localAuthDigits] = state.authDigits.orEmpty()
            preferences[Keys.localMoveLog] = state.moveLog.joinToString(SEPARATOR)
            preferences[Keys.localPositionHistory] = state.positionHistory.joinToString(SEPARATOR)
            preferences[Keys.localGameReady] = state.gameReady
            preferences[Keys.localPlayerRole] = state.playerRole.name
            preferences[Keys.localPlayerDisc] = state.localPlayerDisc.name
            preferences[Keys.localLastMoveLabel] = state.lastMoveLabel
            preferences[Keys.localStepIndex] = state.stepIndex
            preferences[Keys.localBoardHash] = state.boardHash
            preferences[Keys.localResultLabel] = state.resultLabel.orEmpty()
            preferences[Keys.localRecoveryStatus] = state.recoveryStatus.orEmpty()
            // Only the coordinate's label is stored; loadLocalMatch parses it against the board's
            // row and column count.
            preferences[Keys.localLastMoveCoordinate] = state.lastMoveCoordinate?.label.orEmpty()
        }
    }

    /**
     * Mirrors load: returns null without the match flag or a decodable board, and fills every
     * other field from storage or a default. Legal moves and a missing position history are
     * derived from the restored board and turn.
     */
    suspend fun loadLocalMatch(): LocalMultiplayerUiState? {
        val preferences = context.gameDataStore.data.first()
        if (preferences[Keys.hasLocalMatch] != true) return null

        val gameId = preferences[Keys.localGameId]
            ?.let { value -> runCatching { GameId.valueOf(value) }.getOrNull() }
            ?: GameModules.current().id
        val rules = GameRuleRegistry.from(gameId)
        // Board decoding uses the rules of the restored game id, so a stored id that no longer
        // parses uses the current module's rules on the stored board string.
        val board = preferences[Keys.localBoard]?.let(rules::decodeBoard) ?: return null
        val currentTurn = preferences[Keys.localCurrentTurn]
            ?.let { value -> runCatching { Disc.valueOf(value) }.getOrNull() }
            ?: rules.firstTurn
        val localPlayerDisc = preferences[Keys.localPlayerDisc]
            ?.let { value -> runCatching { Disc.valueOf(value) }.getOrNull() }
            ?: Disc.BLACK
        val playerRole = preferences[Keys.localPlayerRole]
            ?.let { value -> runCatching { LocalPlayerRole.valueOf(value) }.getOrNull() }
            ?: LocalPlayerRole.NONE
        // ifBlank to null then orEmpty turns an empty stored string into an empty list rather than
        // a list with one empty string.
        val moveLog = preferences[Keys.localMoveLog]
            .orEmpty()
            .ifBlank { null }
            ?.split(SEPARATOR)
            .orEmpty()
        val positionHistory = preferences[Keys.localPositionHistory]
            .orEmpty()
            .ifBlank { null }
            ?.split(SEPARATOR)
            .orEmpty()
        // A non-null result label marks the match as finished; the legal-move computation below
        // depends on it.
        val resultLabel = preferences[Keys.localResultLabel].orEmpty().takeIf { it.isNotBlank() }
        val recoveryStatus = preferences[Keys.localRecoveryStatus].orEmpty().takeIf { it.isNotBlank() }
        // A blank label yields null; otherwise CellCoordinate.fromLabel parses it with the rows
        // and columns of the restored game's board.
        val lastMoveCoordinate = preferences[Keys.localLastMoveCoordinate].orEmpty()
            .takeIf { it.isNotBlank() }
            ?.let { label ->
                CellCoordinate.fromLabel(
                    label,
                    rules.boardDimensions.rows,
                    rules.boardDimensions.columns
                )
            }
        val gameReady = preferences[Keys.localGameReady] ?: false
        // Without a stored history, seed it with the current position.
        val effectivePositionHistory = positionHistory.ifEmpty {
            listOf(
                if (gameId == GameId.XIANGQI) {
                    // Xiangqi uses its repetition module's own key format, so the seeded entry
                    // matches the keys that XiangqiRepetitionRules works with.
                    XiangqiRepetitionRules.positionKey(board, currentTurn)
                } else {
                    "${rules.boardHash(board)}:${currentTurn.name}"
                }
            )
        }
        // Blank stored strings become null or a localized default here; allowSpectators defaults
        // to true, the player counts to 0, and the required player count to the game module's
        // configured default.
        return LocalMultiplayerUiState(
            statusText = preferences[Keys.localStatusText].orEmpty().ifBlank { AppText.string(R.string.storage_last_room_closed) },
            sessionPhaseLabel = preferences[Keys.localSessionPhaseLabel].orEmpty().ifBlank { AppText.string(R.string.default_waiting_start) },
            connectedEndpointName = preferences[Keys.localConnectedEndpointName].orEmpty().ifBlank { null },
            roomId = preferences[Keys.localRoomId].orEmpty().ifBlank { null },
            roomCode = preferences[Keys.localRoomCode].orEmpty().ifBlank { null },
            roomName = preferences[Keys.localRoomName].orEmpty().ifBlank { null },
            joinUrl = preferences[Keys.localJoinUrl].orEmpty().ifBlank { null },
            roomStatus = preferences[Keys.localRoomStatus].orEmpty().ifBlank { null },
            allowSpectators = preferences[Keys.localAllowSpectators] ?: true,
            isOfficial = preferences[Keys.localIsOfficial] ?: false,
            connectedPlayerCount = preferences[Keys.localConnectedPlayerCount] ?: 0,
            spectatorCount = preferences[Keys.localSpectatorCount] ?: 0,
            spectatorDisplayNames = preferences[Keys.localSpectatorDisplayNames]
                .orEmpty()
                .takeIf { it.isNotBlank() }
                ?.split(SEPARATOR)
                .orEmpty(),
            requiredPlayerCount = preferences[Keys.localRequiredPlayerCount]
                ?: GameModules.byId(gameId).onlineRoomConfig.defaultRequiredPlayers,
            seatId = preferences[Keys.localSeatId].orEmpty().ifBlank { null },
            sessionId = preferences[Keys.localSessionId].orEmpty().ifBlank { null },
            sessionSecret = preferences[Keys.localSessionSecret].orEmpty().ifBlank { null },
            resumeToken = preferences[Keys.localResumeToken].orEmpty().ifBlank { null },
            currentTurnSeatId = preferences[Keys.localCurrentTurnSeatId].orEmpty().ifBlank { null },
            seats = preferences[Keys.localSeats]
                .orEmpty()
                .takeIf { it.isNotBlank() }
                ?.let { runCatching { json.decodeFromString<List<SeatSummary>>(it) }.getOrNull() }
                .orEmpty(),
            pendingApprovalSeatId = preferences[Keys.localPendingApprovalSeatId].orEmpty().ifBlank { null },
            authDigits = preferences[Keys.localAuthDigits].orEmpty().ifBlank { null },
            moveLog = moveLog,
            gameId = gameId,
            board = board,
            currentTurn = currentTurn,
            score = rules.score(board),
            legalMoves = if (resultLabel != null || currentTurn == Disc.EMPTY) {
                // No moves are offered once a result exists or when the turn holds Disc.EMPTY.
                emptySet()
            } else if (gameId == GameId.XIANGQI) {
                // For Xiangqi the candidate moves are filtered against the position history, which
                // is why that history is seeded above when none was stored.
                XiangqiRepetitionRules.filteredLegalMoves(
                    board,
                    currentTurn,
                    null,
                    effectivePositionHistory
                )
            } else {
                // Every other game takes the rules' legal moves for the current turn unfiltered.
                rules.legalMoves(board, currentTurn)
            },
            gameReady = gameReady,
            playerRole = playerRole,
            localPlayerDisc = localPlayerDisc,
            lastMoveLabel = preferences[Keys.localLastMoveLabel].orEmpty().ifBlank { AppText.string(R.string.default_local_last_move_none) },
            stepIndex = preferences[Keys.localStepIndex] ?: 0,
            boardHash = preferences[Keys.localBoardHash].orEmpty().ifBlank { rules.boardHash(board) },
            positionHistory = effectivePositionHistory,
            resultLabel = resultLabel,
            recoveryStatus = recoveryStatus,
            lastMoveCoordinate = lastMoveCoordinate
        )
    }

    /**
     * Removes every local_ key plus the match flag in one edit, leaving the single-player save and
     * recent rooms untouched; loadLocalMatch then returns null.
     */
    suspend fun clearLocalMatch() {
        context.gameDataStore.edit { preferences ->
            preferences.remove(Keys.hasLocalMatch)
            preferences.remove(Keys.localGameId)
            preferences.remove(Keys.localBoard)
            preferences.remove(Keys.localCurrentTurn)
            preferences.remove(Keys.localStatusText)
            preferences.remove(Keys.localSessionPhaseLabel)
            preferences.remove(Keys.localConnectedEndpointName)
            preferences.remove(Keys.localRoomId)
            preferences.remove(Keys.localRoomCode)
            preferences.remove(Keys.localRoomName)
            preferences.remove(Keys.localJoinUrl)
            preferences.remove(Keys.localRoomStatus)
            preferences.remove(Keys.localAllowSpectators)
            preferences.remove(Keys.localIsOfficial)
            preferences.remove(Keys.localConnectedPlayerCount)
            preferences.remove(Keys.localSpectatorCount)
            preferences.remove(Keys.localSpectatorDisplayNames)
            preferences.remove(Keys.localRequiredPlayerCount)
            preferences.remove(Keys.localSeatId)
            preferences.remove(Keys.localSessionId)
            preferences.remove(Keys.localSessionSecret)
            preferences.remove(Keys.localResumeToken)
            preferences.remove(Keys.localCurrentTurnSeatId)
            preferences.remove(Keys.localSeats)
            preferences.remove(Keys.localPendingApprovalSeatId)
            preferences.remove(Keys.localAuthDigits)
            preferences.remove(Keys.localMoveLog)
            preferences.remove(Keys.localPositionHistory)
            preferences.remove(Keys.localGameReady)
            preferences.remove(Keys.localPlayerRole)
            preferences.remove(Keys.localPlayerDisc)
            preferences.remove(Keys.localLastMoveLabel)
            preferences.remove(Keys.localStepIndex)
            preferences.remove(Keys.localBoardHash)
            preferences.remove(Keys.localResultLabel)
            preferences.remove(Keys.localRecoveryStatus)
            preferences.remove(Keys.localLastMoveCoordinate)
        }
    }

    /**
     * Removes all fourteen single-player keys, including has_save, so load returns null
     * afterwards; the multiplayer match and recent rooms stay.
     */
    suspend fun clearSavedGame() {
        context.gameDataStore.edit { preferences ->
            preferences.remove(Keys.hasSave)
            preferences.remove(Keys.gameId)
            preferences.remove(Keys.board)
            preferences.remove(Keys.currentTurn)
            preferences.remove(Keys.playerDisc)
            preferences.remove(Keys.aiDisc)
            preferences.remove(Keys.aiParticipantIndex)
            preferences.remove(Keys.aiDifficulty)
            preferences.remove(Keys.lastMoveLabel)
            preferences.remove(Keys.announcement)
            preferences.remove(Keys.aiThinking)
            preferences.remove(Keys.gameEnded)
            preferences.remove(Keys.moveHistory)
            preferences.remove(Keys.resultLabel)
        }
    }

    /**
     * Reads and rewrites the list inside the same edit, so concurrent edits cannot interleave
     * between the read and the write. An entry with the same game id and room code is replaced by
     * the new one.
     */
    suspend fun saveRecentRoom(recentRoom: RecentRoomUi) {
        context.gameDataStore.edit { preferences ->
            val remaining = loadRecentRoomsFrom(preferences)
                .filterNot { it.gameId == recentRoom.gameId && it.roomCode == recentRoom.roomCode }
            // The list is sorted newest first by lastUsedAtMillis and cut to MAX_RECENT_ROOMS;
            // with eight rooms stored, adding a newer one drops the oldest, while an entry older
            // than all eight is itself dropped. The sort is stable, so on equal timestamps the new
            // entry stays ahead.
            preferences[Keys.recentRooms] = json.encodeToString(
                (listOf(recentRoom) + remaining)
                    .sortedByDescending { it.lastUsedAtMillis }
                    .take(MAX_RECENT_ROOMS)
            )
        }
    }

    /**
     * Reads one snapshot of the store and decodes the list, giving an empty list when nothing is
     * stored or the JSON fails to decode.
     */
    suspend fun loadRecentRooms(): List<RecentRoomUi> {
        val preferences = context.gameDataStore.data.first()
        return loadRecentRoomsFrom(preferences)
    }

    /**
     * Drops only the entry matching both the game id and the room code; rooms of other games
     * sharing the code stay.
     */
    suspend fun removeRecentRoom(gameId: GameId, roomCode: String) {
        context.gameDataStore.edit { preferences ->
            val updated = loadRecentRoomsFrom(preferences)
                .filterNot { it.gameId == gameId && it.roomCode == roomCode }
            preferences[Keys.recentRooms] = json.encodeToString(updated)
        }
    }

    /**
     * Drops every recent room of the given game and keeps the rest.
     */
    suspend fun clearRecentRooms(gameId: GameId) {
        context.gameDataStore.edit { preferences ->
            val updated = loadRecentRoomsFrom(preferences).filterNot { it.gameId == gameId }
            preferences[Keys.recentRooms] = json.encodeToString(updated)
        }
    }

    /**
     * Shared by the reader and the read-modify-write edits, so they all decode the list the same
     * way.
     */
    private fun loadRecentRoomsFrom(preferences: Preferences): List<RecentRoomUi> {
        val raw = preferences[Keys.recentRooms].orEmpty()
        if (raw.isBlank()) return emptyList()
        // Undecodable JSON yields an empty list, so the next saveRecentRoom overwrites the stored
        // list with only the new entry.
        return runCatching { json.decodeFromString<List<RecentRoomUi>>(raw) }.getOrDefault(emptyList())
    }

    private companion object {
        // Record separator used to join stored list values.
        const val SEPARATOR = "\u001e"
        /**
         * Upper bound on stored recent rooms, applied only when a room is saved.
         */
        const val MAX_RECENT_ROOMS = 8
    }
}

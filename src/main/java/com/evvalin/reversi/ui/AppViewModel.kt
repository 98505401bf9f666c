/*
 * Holds the whole app state in one MutableStateFlow of AppUiState, and each public action replaces
 * it through copy and update. Most changes also attach speech, sound or haptic events through
 * withFeedback. A single-player move goes from onPlayerMove to playMove, which saves the game and,
 * when the AI is to move, schedules aiMove on a background dispatcher that plays through playMove
 * again. For online rooms, HTTP calls go through roomSessionService, enterRoom opens the socket,
 * and incoming events go through handleRealtimeEvent to onRoomUpdated, handleRoomMessage or
 * applyAuthoritativeBoardState. Mutable fields such as roomClosing, realtimeConnected and hostDisc
 * are shared between these paths.
 */
package com.evvalin.reversi.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.catalog.GameCatalogResolver
import com.evvalin.reversi.catalog.GameCatalogService
import com.evvalin.reversi.catalog.GameCatalogSource
import com.evvalin.reversi.catalog.HttpGameCatalogService
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.game.ScoreSummary
import com.evvalin.reversi.game.XiangqiEngine
import com.evvalin.reversi.game.XiangqiRepetitionRules
import com.evvalin.reversi.game.XiangqiRepetitionRules.ForbiddenRepetitionKind
import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.games.GameRules
import com.evvalin.reversi.online.AuthoritativeReversiState
import com.evvalin.reversi.online.CloseRoomRequest
import com.evvalin.reversi.online.CreateRoomRequest
import com.evvalin.reversi.online.JoinRoomByRoomCodeRequest
import com.evvalin.reversi.online.JoinRoomByTicketRequest
import com.evvalin.reversi.online.JoinRoomResponse
import com.evvalin.reversi.online.KickSeatRequest
import com.evvalin.reversi.online.LeaveRoomRequest
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.online.ReconnectRequest
import com.evvalin.reversi.online.StartAuthoritativeReversiMatchRequest
import com.evvalin.reversi.online.SubmitAuthoritativeReversiMoveRequest
import com.evvalin.reversi.online.RealtimeEnvelope
import com.evvalin.reversi.online.RoomJoinContentParser
import com.evvalin.reversi.online.RoomJoinTarget
import com.evvalin.reversi.online.RoomRealtimeEvent
import com.evvalin.reversi.online.RoomStage
import com.evvalin.reversi.online.RoomStatus
import com.evvalin.reversi.online.RoomSummary
import com.evvalin.reversi.online.RoomVisibility
import com.evvalin.reversi.online.SeatSummary
import com.evvalin.reversi.online.SpectateRoomByRoomCodeRequest
import com.evvalin.reversi.online.SpectateRoomByTicketRequest
import com.evvalin.reversi.online.SpectateRoomResponse
import com.evvalin.reversi.online.UpdateReadyStateRequest
import com.evvalin.reversi.online.UpdateSpectatorPolicyRequest
import com.evvalin.reversi.online.HttpRoomSessionService
import com.evvalin.reversi.online.OnlineServerConfig
import com.evvalin.reversi.online.RoomProtocolMessage
import com.evvalin.reversi.online.RoomSessionService
import com.evvalin.reversi.storage.GameCatalogStorage
import com.evvalin.reversi.storage.GameStateStorage
import com.evvalin.reversi.storage.UserPreferences
import com.evvalin.reversi.storage.UserPreferencesStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.util.UUID

/**
 * The pause before scheduleAutoRoomReconnect checks the foreground and socket state again and then
 * reconnects; scheduleRoomReconnect passes it in.
 */
private const val AUTO_ROOM_RECONNECT_DELAY_MS = 1_500L

/**
 * The AI waits this long before it answers, so its move reads as a reply.
 */
private const val AI_MOVE_DELAY_MS = 400L

/**
 * Envelopes that the room server itself sends, and the room actions it carries out.
 */
private const val ROOM_UPDATED = "ROOM_UPDATED"
/**
 * The payload's "reason" is read as a string, or null, and handleEnvelope passes it to the
 * closed-room status and speech texts.
 */
private const val ROOM_CLOSED = "ROOM_CLOSED"
/**
 * answerJoinRequest sends this type with the seat id in the payload and an actionType of
 * APPROVE_JOIN or REJECT_JOIN.
 */
private const val ROOM_ACTION = "ROOM_ACTION"
/**
 * handleRoomMessage handles this type, not handleEnvelope; it decodes the server's board from the
 * payload key "state".
 */
private const val AUTHORITATIVE_STATE = "AUTHORITATIVE_STATE"

/**
 * The app's state holder: navigation, the single-player game against the AI, settings and the
 * game catalog. The services point at OnlineServerConfig unless the system properties
 * evvalin.httpsBaseUrl and evvalin.websocketBaseUrl name other addresses.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The only writable copy of the state; every change goes through update, which applies its
     * lambda atomically. It is internal so that the extension functions in this package can read
     * and change it.
     */
    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * Holds the saved single-player game, the saved online match and the recent-room list that
     * this class reads and writes.
     */
    internal val gameStateStorage = GameStateStorage(application)
    private val userPreferencesStorage = UserPreferencesStorage(application)
    private val gameCatalogStorage = GameCatalogStorage(application)
    /**
     * When the system property is unset, the OnlineServerConfig value is used. The same HTTPS base
     * goes to both services and is shown as connectedEndpointName once the health check passes.
     */
    private val httpsBaseUrl = System.getProperty("evvalin.httpsBaseUrl") ?: OnlineServerConfig.httpsBaseUrl
    private val websocketBaseUrl = System.getProperty("evvalin.websocketBaseUrl") ?: OnlineServerConfig.websocketBaseUrl
    private val gameCatalogService: GameCatalogService = HttpGameCatalogService(httpsBaseUrl = httpsBaseUrl)
    /**
     * Internal so that the submit and recovery extension functions can call the room server
     * directly.
     */
    internal val roomSessionService: RoomSessionService = HttpRoomSessionService(
        httpsBaseUrl = httpsBaseUrl,
        websocketBaseUrl = websocketBaseUrl,
    )

    /**
     * Set only by onAppForegroundChanged; automatic reconnects are scheduled and carried out only
     * while it is true.
     */
    internal var appInForeground: Boolean = false
    /**
     * Becomes true when connectRealtime succeeds or a Connected event arrives. It becomes false on
     * a disconnect, close or error event and in leaveRoomLocally, and reconnect checks test it.
     */
    internal var realtimeConnected: Boolean = false
    /**
     * Non-null while a reconnect is waiting, so scheduleRoomReconnect starts no second one;
     * scheduleAutoRoomReconnect clears it before it reconnects, and leaveRoomLocally cancels it.
     */
    internal var autoRoomReconnectJob: Job? = null
    /**
     * Set to true only in enterRoom and recoverLocalMultiplayerSession, and this class never sets
     * it back to false.
     */
    internal var localMatchPersistenceEnabled: Boolean = false
    /**
     * The pending AI reply; it is cancelled before a new game starts, before another AI move is
     * scheduled, and when a game finishes.
     */
    private var aiJob: Job? = null
    /**
     * Room text that arrived while the permissions page was showing; refreshPermissions consumes
     * it once the permissions are granted.
     */
    private var pendingRoomJoinContent: String? = null
    /**
     * The room action that waits for a nickname. Only one is kept, so a later request replaces an
     * earlier one. confirmNickname replays it and dismissNicknameDialog drops it.
     */
    private var pendingNicknameAction: PendingNicknameAction? = null
    /**
     * The parsed room target while the join-or-spectate dialog is open; chooseRoomJoin uses it and
     * dismissRoomJoinChoiceDialog clears it.
     */
    private var pendingJoinTarget: RoomJoinTarget? = null
    /**
     * True while this phone is leaving a room or after it has left. It keeps handleRealtimeEvent
     * from treating the socket's close as a lost connection, and it blocks auto-reconnect.
     * enterRoom and recoverLocalMultiplayerSession reset it.
     */
    private var roomClosing: Boolean = false
    /**
     * The owner's side in rooms where the owner's phone runs the match. It is EMPTY before the
     * first match, startLocalMatch swaps it between matches, a received MatchConfig sets it, and
     * sideSeatId uses it to map a side to a seat.
     */
    private var hostDisc: Disc = Disc.EMPTY
    /**
     * ignoreUnknownKeys lets server payloads carry fields that the local classes lack.
     * encodeDefaults writes fields that still hold their defaults, and explicitNulls = false
     * leaves null fields out of outgoing JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * refreshPermissions runs synchronously, so the first state already knows whether the
     * permissions page must show; the loads below suspend and run in their own coroutines.
     */
    init {
        refreshPermissions()
        // hasSavedLocalMatch is true only when the saved online match still names a room, which is
        // the same test that recoverLocalMultiplayerSession applies.
        viewModelScope.launch {
            applyPreferences(userPreferencesStorage.load())
            _uiState.update {
                it.copy(hasSavedGame = gameStateStorage.load() != null, hasSavedLocalMatch = gameStateStorage.loadLocalMatch()?.roomId != null)
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Each distinct value of the online part of the state is handed, with this view model,
            // to LocalMatchPersistenceCollector on the IO dispatcher; distinctUntilChanged skips
            // updates that leave that part equal.
            LocalMultiplayerFlow(_uiState).distinctUntilChanged().collect(LocalMatchPersistenceCollector(this@AppViewModel))
        }
        // Storage writes run on the IO dispatcher: DataStore runs an edit in its caller's context.
        viewModelScope.launch(Dispatchers.IO) { loadGameCatalog() }
        viewModelScope.launch(Dispatchers.IO) {
            // Each change of the current game id is handed to CurrentGameIdCollector in the same
            // way.
            CurrentGameIdFlow(_uiState).distinctUntilChanged().collect(CurrentGameIdCollector(this@AppViewModel))
        }
    }

    // region Start and permissions

    /**
     * Reads the runtime permissions again; the permissions page stays until all are granted.
     */
    fun refreshPermissions() {
        // CAMERA is the only entry; granted is true only when every entry in the list is granted.
        val required = listOf(Manifest.permission.CAMERA)
        val granted = required.all { permission ->
            ContextCompat.checkSelfPermission(getApplication(), permission) == PackageManager.PERMISSION_GRANTED
        }
        // The route moves from PERMISSIONS to HOME only when every permission is granted, and any
        // other route is kept. Because of that, calling this on each return to the foreground does
        // not move the user.
        _uiState.update { state ->
            state.copy(
                requiredPermissions = required,
                allPermissionsGranted = granted,
                route = if (granted && state.route == AppRoute.PERMISSIONS) AppRoute.HOME else state.route,
            )
        }
        // The field is cleared before the join starts, so a later refresh cannot join the same
        // content a second time.
        if (granted) {
            pendingRoomJoinContent?.let { content ->
                pendingRoomJoinContent = null
                joinByScannedContent(content)
            }
        }
    }

    fun onAppForegroundChanged(inForeground: Boolean) {
        appInForeground = inForeground
        if (inForeground) {
            refreshPermissions()
            // The socket may have dropped while the app was in the background, where
            // onRealtimeLost does not schedule a reconnect; so a reconnect is tried here when the
            // room still has a resume token.
            if (!realtimeConnected && shouldAttemptRoomAutoReconnect(_uiState.value.localMultiplayer)) scheduleRoomReconnect()
        }
    }

    /**
     * Text from a VIEW or SEND intent that may name a room to join.
     */
    fun handleIncomingRoomContent(content: String) {
        // Joining is put off until refreshPermissions sees the permissions granted; only the
        // latest content is kept.
        if (_uiState.value.route == AppRoute.PERMISSIONS) {
            pendingRoomJoinContent = content
        } else {
            joinByScannedContent(content)
        }
    }

    // endregion

    // region Navigation

    private fun navigate(route: AppRoute, sound: SoundEffect? = SoundEffect.BUTTON_CLICK) {
        // Every navigation also fires the BUTTON haptic; passing a null sound skips only the
        // sound.
        _uiState.update { it.copy(route = route).withFeedback(sound = sound, haptic = HapticEffect.BUTTON) }
    }

    fun backToHome() = navigate(AppRoute.HOME)

    fun backToGame() = navigate(AppRoute.GAME)

    fun openGameMore() = navigate(AppRoute.GAME_MORE, SoundEffect.MORE_ACTIONS)

    fun openSingleGamePicker() = navigate(AppRoute.GAME_PICK_SINGLE)

    fun openLocalGamePicker() = navigate(AppRoute.GAME_PICK_LOCAL)

    /**
     * Clearing the pending game stops the difficulty picker from showing again on the home page.
     */
    fun backFromGamePicker() {
        _uiState.update { it.copy(pendingSinglePlayerGameId = null) }
        navigate(AppRoute.HOME)
    }

    /**
     * Changes only the current game id, with no navigation or feedback.
     */
    fun selectGame(gameId: GameId) {
        _uiState.update { it.copy(currentGameId = gameId) }
    }

    fun openSettings() = navigate(AppRoute.SETTINGS)

    fun backFromSettings() = navigate(AppRoute.HOME)

    fun openBoardSettings() = navigate(AppRoute.SETTINGS_BOARD)

    fun openSpeechSettings() = navigate(AppRoute.SETTINGS_SPEECH)

    fun backToSettingsMenu() = navigate(AppRoute.SETTINGS)

    /**
     * The current route is stored so that backFromReview returns to whichever page opened the
     * review.
     */
    fun openReviewFromGame() {
        _uiState.update { it.copy(reviewReturnRoute = it.route) }
        navigate(AppRoute.REVIEW, SoundEffect.REVIEW_OPEN)
    }

    fun openReviewFromHome() {
        // Launched because loading the saved game suspends.
        viewModelScope.launch {
            val current = _uiState.value.game
            // An in-memory game with no moves is replaced by the saved one; when nothing is saved,
            // the empty current game is reviewed.
            val game = if (current.moveHistory.isEmpty()) gameStateStorage.load() ?: current else current
            _uiState.update { it.copy(game = game, reviewReturnRoute = AppRoute.HOME) }
            navigate(AppRoute.REVIEW, SoundEffect.REVIEW_OPEN)
        }
    }

    /**
     * Goes back to the route that openReviewFromGame or openReviewFromHome stored.
     */
    fun backFromReview() = navigate(_uiState.value.reviewReturnRoute)

    // endregion

    // region Single player

    fun startSelectedSingleGame(gameId: GameId) {
        // The pending id waits for a difficulty; confirmSinglePlayerDifficulty consumes it, and
        // dismissSinglePlayerDifficultyPicker drops it.
        _uiState.update { it.copy(pendingSinglePlayerGameId = gameId, currentGameId = gameId) }
    }

    fun dismissSinglePlayerDifficultyPicker() {
        _uiState.update { it.copy(pendingSinglePlayerGameId = null) }
    }

    fun confirmSinglePlayerDifficulty(difficulty: AiDifficulty) {
        // Without a pending game, for example after the picker was dismissed, the difficulty is
        // ignored.
        val gameId = _uiState.value.pendingSinglePlayerGameId ?: return
        _uiState.update { it.copy(pendingSinglePlayerGameId = null) }
        startNewGame(gameId, difficulty)
    }

    /**
     * Starts the current game again at the same difficulty.
     */
    fun startGame() {
        // Uses the game id and difficulty of the game in the state, so a rematch keeps both.
        val game = _uiState.value.game
        startNewGame(game.gameId, game.aiDifficulty)
    }

    private fun startNewGame(gameId: GameId, difficulty: AiDifficulty) {
        // Cancelling first keeps a pending AI reply from being played onto the new board.
        aiJob?.cancel()
        val rules = GameRuleRegistry.from(gameId)
        val board = rules.initialBoard()
        // The player takes the side that moves first.
        val playerDisc = rules.firstTurn
        // The announcement names the game and the player's side, which is always rules.firstTurn
        // here.
        val announcement = AppText.string(R.string.fmt_match_started, rules.title, rules.sideLabel(playerDisc))
        // The position history starts with the opening position for Xiangqi and stays empty for
        // the other games, so only Xiangqi checks repetition.
        val game = GameUiState(
            gameId = gameId,
            board = board,
            currentTurn = rules.firstTurn,
            score = rules.score(board),
            playerDisc = playerDisc,
            aiDisc = rules.opponentOf(playerDisc),
            aiDifficulty = difficulty,
            announcement = announcement,
            legalMoves = rules.legalMoves(board, rules.firstTurn),
            positionHistory = positionHistoryEntry(gameId, board, rules.firstTurn),
        )
        _uiState.update {
            it.copy(game = game, currentGameId = gameId, route = AppRoute.GAME)
                .withFeedback(speech = announcement, interrupt = true, sound = SoundEffect.GAME_START, haptic = HapticEffect.SUCCESS)
        }
        // The new game is written at once, so hasSavedGame turns true even before the first move.
        saveGame(game)
    }

    fun continueSavedGame() {
        viewModelScope.launch {
            // A missing save also clears the flag, so the continue option no longer shows.
            val saved = gameStateStorage.load() ?: run {
                _uiState.update { it.copy(hasSavedGame = false) }
                return@launch
            }
            val rules = GameRuleRegistry.from(saved.gameId)
            // The repetition history is rebuilt from the saved position alone, so positions from
            // before the save are not compared.
            val game = saved.copy(positionHistory = positionHistoryEntry(saved.gameId, saved.board, saved.currentTurn))
            _uiState.update {
                it.copy(game = game, currentGameId = game.gameId, route = AppRoute.GAME)
                    .withFeedback(speech = game.announcement, interrupt = true, sound = SoundEffect.GAME_START)
            }
            // The AI job does not survive a restart, so when the saved game waits on the AI and
            // the AI has a legal move, the reply is scheduled again.
            if (!game.gameEnded && game.currentTurn == game.aiDisc && rules.legalMoves(game.board, game.aiDisc).isNotEmpty()) {
                scheduleAiMove()
            }
        }
    }

    fun onPlayerMove(cell: CellCoordinate) {
        val state = _uiState.value.game
        // Taps are refused after the end, while the AI is thinking, and on the AI's turn.
        if (state.gameEnded || state.aiThinking || state.currentTurn != state.playerDisc) {
            refuseMove(AppText.string(R.string.status_not_your_turn))
            return
        }
        val rules = GameRuleRegistry.from(state.gameId)
        // The current selection is passed in, so the rules can turn a second tap into a from-to
        // move; a one-tap game returns the committed move straight away.
        val tap = rules.onCellTapped(state.board, state.playerDisc, cell, state.selectedCoordinate)
        val move = tap.committedMove
        if (move == null) {
            // With no move, no selection and nothing to announce, the tap named no usable cell.
            if (tap.selectedCoordinate == null && tap.announcement == null) {
                refuseMove(AppText.string(R.string.fmt_invalid_coordinate, cell.label))
                return
            }
            // A selection (Xiangqi) changed: show the selected piece's targets.
            _uiState.update {
                it.copy(
                    game = it.game.copy(
                        selectedCoordinate = tap.selectedCoordinate,
                        legalMoves = tap.legalMoves,
                        announcement = tap.announcement ?: it.game.announcement,
                    ),
                ).withFeedback(speech = tap.announcement, interrupt = true, haptic = HapticEffect.BUTTON)
            }
            return
        }
        // playMove's result is ignored here, because it already announces its own refusals to the
        // player.
        playMove(state, rules, state.playerDisc, move)
    }

    private fun refuseMove(message: String) {
        _uiState.update {
            it.copy(game = it.game.copy(announcement = message))
                .withFeedback(speech = message, interrupt = true, sound = SoundEffect.INVALID_MOVE, haptic = HapticEffect.FAILURE)
        }
    }

    /**
     * Plays a move for mover; returns false when the rules refuse it.
     */
    private fun playMove(state: GameUiState, rules: GameRules, mover: Disc, move: GameMove): Boolean {
        // A null result means the rules refused the move. Only the player's refusal is announced;
        // for the AI the false result makes scheduleAiMove end the game.
        val result = rules.applyMove(state.board, mover, move)
        if (result == null) {
            if (mover == state.playerDisc) refuseMove(AppText.string(R.string.fmt_invalid_coordinate, move.to.label))
            return false
        }
        // The repetition check applies to every game, but repeatedPositionKind returns null for
        // all games except Xiangqi. Only the player's move is refused for repetition; the AI's
        // Xiangqi candidates were already filtered by isAllowedAiMove.
        val repetition = repeatedPositionKind(state.gameId, state.positionHistory, result.board, result.nextTurn)
        if (repetition != null && mover == state.playerDisc) {
            refuseMove(AppText.string(R.string.xiangqi_forbidden_repetition))
            return false
        }
        val module = GameModules.byId(state.gameId)
        val moveLabel = module.latestMoveLabel(move.to, move.from, result.flippedCount)
        // The actor label is written from the player's point of view, with the AI named by its
        // participant display name.
        val actor = selfPerspectiveActorLabel(state.gameId, mover, state.playerDisc, aiParticipantDisplayName(state.aiParticipantIndex))
        val nextTurn = result.nextTurn
        val ended = result.gameEnded
        val resultLabel = if (ended) resultLabelOf(rules, rules.winner(result.board)) else null
        // An ended game announces its result. A skipped turn names the side that has to pass: if
        // BLACK moves and WHITE has no reply, nextTurn is BLACK again and opponentOf(BLACK) is
        // WHITE. Any other move announces the actor and the move.
        val announcement = when {
            // resultLabel is set whenever ended is true, so this is never null.
            ended -> resultLabel!!
            result.skippedTurn -> AppText.string(
                R.string.fmt_actor_skip_turn,
                selfPerspectiveActorLabel(state.gameId, rules.opponentOf(nextTurn), state.playerDisc, aiParticipantDisplayName(state.aiParticipantIndex)),
                actor,
            )
            else -> AppText.string(R.string.fmt_actor_move_turn, actor, moveLabel)
        }
        // The move history stores a readable "side move" string. The repetition history gains the
        // new position with the side now to move. The selection is cleared so the next turn starts
        // clean.
        val game = state.copy(
            board = result.board,
            currentTurn = nextTurn,
            score = rules.score(result.board),
            lastMoveLabel = AppText.string(R.string.fmt_latest_move_value, rules.sideShortLabel(mover), moveLabel),
            announcement = announcement,
            aiThinking = false,
            legalMoves = if (ended) emptySet() else rules.legalMoves(result.board, nextTurn),
            gameEnded = ended,
            moveHistory = state.moveHistory + "${rules.sideLabel(mover)} $moveLabel",
            resultLabel = resultLabel,
            showResultDialog = ended,
            lastMoveCoordinate = move.to,
            selectedCoordinate = null,
            positionHistory = state.positionHistory + positionHistoryEntry(state.gameId, result.board, nextTurn),
        )
        // The winner decides the sound and haptic: a player win plays WIN, a null winner plays
        // DRAW, and any other winner plays LOSE; an ongoing game plays MOVE, or TURN_SKIPPED after
        // a skip.
        val winner = if (ended) rules.winner(result.board) else null
        val sound = when {
            !ended -> if (result.skippedTurn) SoundEffect.TURN_SKIPPED else SoundEffect.MOVE
            winner == state.playerDisc -> SoundEffect.WIN
            winner == null -> SoundEffect.DRAW
            else -> SoundEffect.LOSE
        }
        val haptic = when {
            !ended -> if (result.skippedTurn) HapticEffect.TURN else HapticEffect.MOVE
            winner == state.playerDisc -> HapticEffect.SUCCESS
            winner == null -> HapticEffect.DRAW
            else -> HapticEffect.FAILURE
        }
        _uiState.update { it.copy(game = game).withFeedback(speech = announcement, interrupt = true, sound = sound, haptic = haptic) }
        // The game is saved after every move; saveGame clears the save once the game has ended.
        saveGame(game)
        // After a skip, nextTurn can stay with the side that just moved, so the AI is scheduled
        // only when the turn really passes to it.
        if (!ended && nextTurn == game.aiDisc) {
            scheduleAiMove()
        }
        return true
    }

    /**
     * The winning side's label, or a draw.
     */
    private fun resultLabelOf(rules: GameRules, winner: Disc?): String =
        if (winner == null) AppText.string(R.string.result_draw) else AppText.string(R.string.fmt_side_win, rules.sideLabel(winner))

    /**
     * A newer call replaces an older pending reply. aiThinking makes onPlayerMove and
     * requestDrawGame refuse until playMove or finishGame clears it.
     */
    private fun scheduleAiMove() {
        aiJob?.cancel()
        _uiState.update { it.copy(game = it.game.copy(aiThinking = true)) }
        aiJob = viewModelScope.launch {
            // The delay comes first, then the state is read afresh, so a game restarted during the
            // wait is not played on its old board.
            delay(AI_MOVE_DELAY_MS)
            val state = _uiState.value.game
            val rules = GameRuleRegistry.from(state.gameId)
            // The search runs on the Default dispatcher and the result is applied back on the view
            // model's dispatcher.
            val move = withContext(Dispatchers.Default) { aiMove(state, rules) }
            // A null move, or one that playMove refuses, ends the game with the winner that the
            // board gives.
            if (move == null || !playMove(state, rules, state.aiDisc, move)) {
                // The AI has no move it may play: the game ends as it stands.
                finishGame(state, rules, rules.winner(state.board), SoundEffect.DRAW)
            }
        }
    }

    /**
     * Ends a single-player game with no side to move, no legal moves and the result dialog shown,
     * and clears the save through saveGame.
     */
    private fun finishGame(state: GameUiState, rules: GameRules, winner: Disc?, sound: SoundEffect) {
        aiJob?.cancel()
        val label = resultLabelOf(rules, winner)
        val game = state.copy(
            aiThinking = false,
            gameEnded = true,
            legalMoves = emptySet(),
            selectedCoordinate = null,
            resultLabel = label,
            showResultDialog = true,
            announcement = label,
            currentTurn = Disc.EMPTY,
        )
        // Every ending made here plays the ALERT haptic, with the sound that the caller chose.
        _uiState.update { it.copy(game = game).withFeedback(speech = label, interrupt = true, sound = sound, haptic = HapticEffect.ALERT) }
        saveGame(game)
    }

    /**
     * Surrender names the AI as the winner. The route is set to GAME because the action can come
     * from the game's more page.
     */
    fun surrenderGame() {
        val state = _uiState.value.game
        if (state.gameEnded) return
        val rules = GameRuleRegistry.from(state.gameId)
        finishGame(state, rules, state.aiDisc, SoundEffect.SURRENDER)
        _uiState.update { it.copy(route = AppRoute.GAME) }
    }

    /**
     * The AI takes a draw when its side is not ahead on the board.
     */
    fun requestDrawGame() {
        val state = _uiState.value.game
        if (state.gameEnded || state.aiThinking) return
        val rules = GameRuleRegistry.from(state.gameId)
        // Xiangqi is scored through XiangqiEngine.score instead of rules.score.
        val score = if (state.gameId == GameId.XIANGQI) XiangqiEngine.score(state.board) else rules.score(state.board)
        val aiScore = if (state.aiDisc == Disc.BLACK) score.black else score.white
        val playerScore = if (state.playerDisc == Disc.BLACK) score.black else score.white
        // A tie counts as not ahead: with the AI on 30 and the player on 34, or both on 32, the
        // draw is taken; with the AI on 34 and the player on 30, it is declined.
        if (aiScore <= playerScore) {
            finishGame(state, rules, null, SoundEffect.DRAW)
            _uiState.update { it.copy(route = AppRoute.GAME) }
            return
        }
        val message = AppText.string(R.string.local_draw_declined_other)
        _uiState.update {
            it.copy(game = it.game.copy(announcement = message), route = AppRoute.GAME)
                .withFeedback(speech = message, interrupt = true, sound = SoundEffect.INVALID_MOVE, haptic = HapticEffect.FAILURE)
        }
    }

    fun dismissGameResultDialog() {
        _uiState.update { it.copy(game = it.game.copy(showResultDialog = false)) }
    }

    /**
     * Xiangqi's forbidden repetition for the position after a move; null for other games.
     */
    internal fun repeatedPositionKind(
        gameId: GameId,
        positionHistory: List<String>,
        board: List<List<BoardPiece?>>,
        nextTurn: Disc,
    ): ForbiddenRepetitionKind? {
        if (gameId != GameId.XIANGQI) return null
        // The rules compare positions with the same side to move, one per cycle of two moves.
        val sameSideToMove = positionHistory.filter { it.endsWith("|${nextTurn.name}") }
        // Only the positions filtered above, with the same side to move, are passed to the Xiangqi
        // rules.
        return XiangqiRepetitionRules.forbiddenRepetitionKind(sameSideToMove, board, nextTurn)
    }

    /**
     * Games other than Xiangqi get an empty list, so their history stays empty.
     */
    private fun positionHistoryEntry(gameId: GameId, board: List<List<BoardPiece?>>, turn: Disc): List<String> =
        if (gameId == GameId.XIANGQI) listOf(XiangqiRepetitionRules.positionKey(board, turn)) else emptyList()

    /**
     * Saved after every move; a finished game is cleared.
     */
    private fun saveGame(game: GameUiState) {
        // Storage runs on the IO dispatcher; the saved-game flag follows the outcome, turning
        // false once a finished game is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            if (game.gameEnded) gameStateStorage.clearSavedGame() else gameStateStorage.save(game)
            _uiState.update { it.copy(hasSavedGame = !game.gameEnded) }
        }
    }

    // endregion

    // region Settings

    private fun applyPreferences(preferences: UserPreferences) {
        // Copies each stored preference into the settings part of the state, field by field.
        _uiState.update {
            it.copy(
                preferences = SettingsUiState(
                    playerNickname = preferences.playerNickname,
                    soundEnabled = preferences.soundEnabled,
                    hapticEnabled = preferences.hapticEnabled,
                    ttsEnabled = preferences.ttsEnabled,
                    autoSpeak = preferences.autoSpeak,
                    highContrastBoard = preferences.highContrastBoard,
                    speechEnginePackageName = preferences.speechEnginePackageName,
                    speechVoiceName = preferences.speechVoiceName,
                    speechRate = preferences.speechRate,
                    speechPitch = preferences.speechPitch,
                ),
            )
        }
    }

    /**
     * The state changes first, and then the stored copy is written from the settings that were
     * just applied, so both hold the same values.
     */
    private fun updatePreferences(change: (SettingsUiState) -> SettingsUiState) {
        _uiState.update { it.copy(preferences = change(it.preferences)).withFeedback(haptic = HapticEffect.BUTTON) }
        val settings = _uiState.value.preferences
        viewModelScope.launch(Dispatchers.IO) {
            userPreferencesStorage.save(
                UserPreferences(
                    playerNickname = settings.playerNickname,
                    soundEnabled = settings.soundEnabled,
                    hapticEnabled = settings.hapticEnabled,
                    ttsEnabled = settings.ttsEnabled,
                    autoSpeak = settings.autoSpeak,
                    highContrastBoard = settings.highContrastBoard,
                    speechEnginePackageName = settings.speechEnginePackageName,
                    speechVoiceName = settings.speechVoiceName,
                    speechRate = settings.speechRate,
                    speechPitch = settings.speechPitch,
                ),
            )
        }
    }

    fun updateSoundEnabled(enabled: Boolean) = updatePreferences { it.copy(soundEnabled = enabled) }

    fun updateHapticEnabled(enabled: Boolean) = updatePreferences { it.copy(hapticEnabled = enabled) }

    fun updateTtsEnabled(enabled: Boolean) = updatePreferences { it.copy(ttsEnabled = enabled) }

    fun updateAutoSpeak(enabled: Boolean) = updatePreferences { it.copy(autoSpeak = enabled) }

    fun updateHighContrastBoard(enabled: Boolean) = updatePreferences { it.copy(highContrastBoard = enabled) }

    /**
     * Choosing an engine resets the voice to empty, so a voice picked for the old engine is not
     * kept.
     */
    fun updateSpeechEngine(engine: String) = updatePreferences { it.copy(speechEnginePackageName = engine, speechVoiceName = "") }

    fun updateSpeechVoice(voice: String) = updatePreferences { it.copy(speechVoiceName = voice) }

    /**
     * Opened from settings, the dialog has no reason line and no pending action, so confirming
     * only saves the name.
     */
    fun openNicknameEditor() {
        _uiState.update {
            it.copy(
                showNicknameDialog = true,
                nicknameDialogTitle = AppText.string(R.string.lit_appviewmodel_003),
                nicknameDialogReason = null,
                nicknameDialogError = null,
                nicknameDialogConfirmText = AppText.string(R.string.lit_appviewmodel_004),
            )
        }
    }

    /**
     * An empty or blank name is refused and the dialog stays open with its error.
     */
    fun confirmNickname(nickname: String) {
        // The normalizing helper returns null for input it refuses, such as an empty or blank
        // name.
        val normalized = normalizedParticipantDisplayNameOrNull(nickname)
        if (normalized == null) {
            val error = AppText.string(R.string.settings_nickname_empty)
            _uiState.update {
                it.copy(nicknameDialogError = error)
                    .withFeedback(speech = error, interrupt = true, sound = SoundEffect.INVALID_MOVE, haptic = HapticEffect.FAILURE)
            }
            return
        }
        // updatePreferences writes the nickname into the state synchronously, so the replayed
        // action's nicknameOrAsk finds it and goes on without asking again.
        _uiState.update { it.copy(showNicknameDialog = false, nicknameDialogError = null, nicknameDialogReason = null) }
        updatePreferences { it.copy(playerNickname = normalized) }
        pendingNicknameAction?.let { action ->
            pendingNicknameAction = null
            replay(action)
        }
    }

    /**
     * Dismissing also drops the pending room action, so it never runs.
     */
    fun dismissNicknameDialog() {
        pendingNicknameAction = null
        _uiState.update { it.copy(showNicknameDialog = false, nicknameDialogError = null, nicknameDialogReason = null) }
    }

    // endregion

    // region Catalog

    private suspend fun loadGameCatalog() {
        // The remote manifest is tried first, then the cached one, then the built-in list; each
        // path clears the loading flag.
        _uiState.update { it.copy(gameCatalogLoading = true) }
        val remote = runCatching { gameCatalogService.fetchManifest() }
        remote.getOrNull()?.let { manifest ->
            runCatching { gameCatalogStorage.save(manifest) }
            _uiState.update {
                it.copy(
                    catalogGames = GameCatalogResolver.resolveCatalog(manifest),
                    availableGames = GameCatalogResolver.resolve(manifest).ifEmpty { GameCatalogResolver.localFallbackGames() },
                    catalogHome = GameCatalogResolver.resolveHomeConfig(manifest),
                    gameCatalogSource = GameCatalogSource.REMOTE_MANIFEST,
                    gameCatalogLoading = false,
                    gameCatalogError = null,
                )
            }
            return
        }
        // The fetch error is kept even when a cached manifest is used, so the UI can show that the
        // list may be stale.
        val error = remote.exceptionOrNull()?.let(::userMessageOf)
        val cached = gameCatalogStorage.load()
        _uiState.update {
            if (cached != null) {
                it.copy(
                    catalogGames = GameCatalogResolver.resolveCatalog(cached),
                    availableGames = GameCatalogResolver.resolve(cached).ifEmpty { GameCatalogResolver.localFallbackGames() },
                    catalogHome = GameCatalogResolver.resolveHomeConfig(cached),
                    gameCatalogSource = GameCatalogSource.CACHED_MANIFEST,
                    gameCatalogLoading = false,
                    gameCatalogError = error,
                )
            } else {
                // With neither a fetched nor a cached manifest, the game lists are left as they
                // were and only the source, loading flag and error change.
                it.copy(
                    gameCatalogSource = GameCatalogSource.LOCAL_FALLBACK,
                    gameCatalogLoading = false,
                    gameCatalogError = error,
                )
            }
        }
    }

    /**
     * The current game's cached manifest, applied to its entry in availableGames.
     */
    internal suspend fun loadCachedGameManifest(gameId: GameId) {
        // With no cached manifest for this game, nothing changes.
        val manifest = gameCatalogStorage.loadGameManifest(gameId.name) ?: return
        applyGameManifest(gameId, GameCatalogResolver.resolve(manifest))
    }

    /**
     * On success the manifest is cached, applied and the error cleared. On failure the game's
     * entry is left unchanged, and the error says whether a cached manifest exists, followed by
     * the cause's message.
     */
    internal suspend fun refreshGameManifest(gameId: GameId) {
        runCatching { gameCatalogService.fetchGameManifest(gameId.name) }
            .onSuccess { manifest ->
                runCatching { gameCatalogStorage.saveGameManifest(gameId.name, manifest) }
                applyGameManifest(gameId, GameCatalogResolver.resolve(manifest))
                _uiState.update { it.copy(gameManifestError = null) }
            }
            .onFailure { cause ->
                val cached = gameCatalogStorage.loadGameManifest(gameId.name) != null
                val fallback = AppText.string(if (cached) R.string.game_manifest_error_cached else R.string.game_manifest_error_local)
                _uiState.update { it.copy(gameManifestError = "$fallback：${userMessageOf(cause)}") }
            }
    }

    /**
     * The error is cleared only while the given game is still the current one.
     */
    internal fun clearGameManifestError(gameId: GameId) {
        if (_uiState.value.currentGameId == gameId) {
            _uiState.update { it.copy(gameManifestError = null) }
        }
    }

    private fun applyGameManifest(gameId: GameId, resolved: com.evvalin.reversi.catalog.AvailableGameUi?) {
        // A manifest that resolves to nothing, or to another game, leaves the list unchanged.
        if (resolved == null || resolved.gameId != gameId) return
        _uiState.update { state ->
            state.copy(availableGames = state.availableGames.map { if (it.gameId == gameId) resolved else it })
        }
    }

    /**
     * The server's user message is used first, then the exception's message, then a generic text.
     */
    private fun userMessageOf(cause: Throwable): String =
        (cause as? com.evvalin.reversi.online.RoomServiceHttpException)?.userMessage
            ?: cause.message
            ?: AppText.string(R.string.online_error_service_unavailable)

    // endregion

    // region Online lobby and rooms

    private fun updateLocal(change: (LocalMultiplayerUiState) -> LocalMultiplayerUiState) {
        // Replaces only the online part of the state.
        _uiState.update { it.copy(localMultiplayer = change(it.localMultiplayer)) }
    }

    /**
     * Opens the online lobby of a game: the server's health, its public rooms and the recent rooms.
     */
    fun startSelectedLocalGame(gameId: GameId) {
        // Entering the lobby replaces the whole online state with a fresh lobby for this game, so
        // nothing from an earlier room is kept.
        _uiState.update {
            it.copy(
                currentGameId = gameId,
                route = AppRoute.LOCAL_MULTIPLAYER,
                localMultiplayer = lobbyState(gameId, localMultiplayerHealthCheckingText()),
            ).withFeedback(sound = SoundEffect.SEARCH_ROOM, haptic = HapticEffect.BUTTON)
        }
        viewModelScope.launch {
            // Recent rooms load first; public rooms are fetched only after the health check
            // passes, and a failure shows the service as unavailable.
            loadRecentRooms()
            runCatching { roomSessionService.checkServerHealth() }
                .onSuccess {
                    updateLocal { it.copy(connectedEndpointName = httpsBaseUrl, statusText = AppText.string(R.string.default_create_or_join_room)) }
                    refreshPublicRooms()
                }
                .onFailure {
                    _uiState.update {
                        it.copy(localMultiplayer = it.localMultiplayer.copy(connectedEndpointName = null, statusText = localMultiplayerUnavailableStatusText()))
                            .withFeedback(speech = localMultiplayerUnavailableSpeech(), sound = SoundEffect.DISCONNECT)
                    }
                }
        }
    }

    /**
     * A game's lobby, out of any room, with the game's initial board.
     */
    private fun lobbyState(gameId: GameId, statusText: String): LocalMultiplayerUiState {
        // A lobby holds the initial board, its score and hash, and the game's default player
        // count, with no room or session fields set.
        val rules = GameRuleRegistry.from(gameId)
        val board = rules.initialBoard()
        return LocalMultiplayerUiState(
            statusText = statusText,
            gameId = gameId,
            board = board,
            score = rules.score(board),
            boardHash = rules.boardHash(board),
            requiredPlayerCount = GameModules.byId(gameId).onlineRoomConfig.defaultRequiredPlayers,
        )
    }

    fun refreshPublicRooms() {
        // The game id is read before launching, so the rooms listed are for the lobby that was
        // open at the call.
        val gameId = _uiState.value.localMultiplayer.gameId
        updateLocal { it.copy(refreshingPublicRooms = true) }
        viewModelScope.launch {
            runCatching { roomSessionService.listPublicRooms(gameId.name) }
                .onSuccess { rooms ->
                    val order = Comparator<PublicRoomUi> { _, _ -> 0 }
                        .thenByDescendingIsOfficial()
                        .thenByDescendingReadyPlayers()
                        .thenByDescendingOccupiedPlayers()
                        .thenByRoomCode()
                    val publicRooms = rooms.map { room ->
                        PublicRoomUi(
                            roomId = room.roomId,
                            roomCode = room.roomCode,
                            roomName = room.roomName,
                            ownerDisplayName = room.ownerDisplayName,
                            isOfficial = room.isOfficial,
                            status = room.status,
                            visibility = room.visibility,
                            allowSpectators = room.allowSpectators,
                            occupiedPlayers = room.occupiedPlayers,
                            requiredPlayers = room.requiredPlayers,
                            readyPlayers = room.readyPlayers,
                            spectatorCount = room.spectatorCount,
                            roomStage = room.roomStage,
                            availableActions = room.availableActions,
                        )
                    }.sortedWith(order)
                    // A refresh resets the visible count to the first page.
                    updateLocal {
                        it.copy(
                            publicRooms = publicRooms,
                            refreshingPublicRooms = false,
                            publicRoomVisibleCount = PUBLIC_ROOM_INITIAL_VISIBLE_COUNT,
                            latestPayloadText = publicRoomRefreshStatus(publicRooms.size),
                        )
                    }
                }
                .onFailure { cause ->
                    updateLocal { it.copy(refreshingPublicRooms = false) }
                    // The refreshing flag is cleared first, so the UI does not keep spinning after
                    // a failure.
                    handleRoomOperationFailure(AppText.string(R.string.error_refresh_public_rooms_failed), cause)
                }
        }
    }

    fun updatePublicRoomFilter(filter: PublicRoomFilter) {
        // A new filter shows the first page again.
        updateLocal { it.copy(publicRoomFilter = filter, publicRoomVisibleCount = PUBLIC_ROOM_INITIAL_VISIBLE_COUNT) }
    }

    fun showMorePublicRooms() {
        // Each call reveals PUBLIC_ROOM_VISIBLE_STEP more rooms.
        updateLocal { it.copy(publicRoomVisibleCount = it.publicRoomVisibleCount + PUBLIC_ROOM_VISIBLE_STEP) }
    }

    private suspend fun loadRecentRooms() {
        val gameId = _uiState.value.localMultiplayer.gameId
        // Only the lobby game's rooms are kept, newest first.
        val recent = gameStateStorage.loadRecentRooms()
            .filter { it.gameId == gameId }
            .sortedWith { first, second -> compareRecentRoomsByLastUsedDescending(first, second) }
        updateLocal { it.copy(recentRooms = recent) }
    }

    fun joinRecentRoom(roomCode: String) {
        joinRoomByCode(roomCode, fromHistory = true)
    }

    fun removeRecentRoomFromHistory(roomCode: String) {
        // The storage change runs on the IO dispatcher and the list is reloaded after it, so the
        // UI shows the stored result.
        viewModelScope.launch(Dispatchers.IO) {
            gameStateStorage.removeRecentRoom(_uiState.value.localMultiplayer.gameId, roomCode)
            loadRecentRooms()
        }
    }

    fun clearRecentRoomsHistory() {
        viewModelScope.launch(Dispatchers.IO) {
            gameStateStorage.clearRecentRooms(_uiState.value.localMultiplayer.gameId)
            loadRecentRooms()
        }
    }

    /**
     * Without a nickname the nickname dialog comes first; the action is replayed once it is set.
     */
    private fun nicknameOrAsk(action: PendingNicknameAction): String? {
        // A non-blank nickname is returned. Otherwise the action is parked, the dialog opens with
        // a reason line, and null tells the caller to stop; confirmNickname replays the action
        // later.
        val nickname = _uiState.value.preferences.playerNickname
        if (nickname.isNotBlank()) return nickname
        pendingNicknameAction = action
        _uiState.update {
            it.copy(
                showNicknameDialog = true,
                nicknameDialogTitle = AppText.string(R.string.lit_appviewmodel_003),
                nicknameDialogReason = AppText.string(R.string.default_input_nickname),
                nicknameDialogError = null,
                nicknameDialogConfirmText = AppText.string(R.string.action_continue),
            )
        }
        return null
    }

    /**
     * Each parked action is sent back into its entry point, which calls nicknameOrAsk again and
     * now finds the name.
     */
    private fun replay(action: PendingNicknameAction) = when (action) {
        is PendingNicknameAction.CreateRoom -> createRoom(action.roomName, action.visibility, action.capacity, action.requiredPlayers)
        is PendingNicknameAction.JoinByRoomCode -> joinRoomByCode(action.roomCode, action.fromHistory)
        is PendingNicknameAction.JoinByTicket -> joinRoomByTicket(action.roomId, action.joinTicket)
        is PendingNicknameAction.SpectateByTicket -> spectateRoomByTicket(action.roomId, action.joinTicket)
        is PendingNicknameAction.SpectateByRoomCode -> spectateRoomByCode(action.roomCode)
    }

    /**
     * Creates a room with the player counts that the game's GameOnlineRoomConfig allows.
     */
    fun createRoom(roomName: String, visibility: RoomVisibility, capacity: Int, requiredPlayers: Int) {
        val gameId = _uiState.value.localMultiplayer.gameId
        val config = GameModules.byId(gameId).onlineRoomConfig
        // Capacity is normalized first, because the required count is normalized against it. The
        // parked action holds the normalized values, so a replay normalizes them again with the
        // same config.
        val normalizedCapacity = config.normalizeCapacity(capacity)
        val normalizedRequired = config.normalizeRequiredPlayers(requiredPlayers, normalizedCapacity)
        val nickname = nicknameOrAsk(PendingNicknameAction.CreateRoom(roomName, visibility, normalizedCapacity, normalizedRequired)) ?: return
        // A blank room name is replaced by one built from the nickname and the game's title.
        val name = roomName.trim().ifBlank { AppText.string(R.string.fmt_game_room_name, nickname, GameModules.byId(gameId).title) }
        viewModelScope.launch {
            runCatching {
                // The owner's seat, session and resume token from the server's answer become this
                // phone's HOST session in enterRoom.
                roomSessionService.createRoom(
                    CreateRoomRequest(
                        gameId = gameId.name,
                        roomName = name,
                        capacity = normalizedCapacity,
                        requiredPlayers = normalizedRequired,
                        visibility = visibility,
                        allowSpectators = config.allowSpectators,
                        ownerDisplayName = nickname,
                    ),
                )
            }.onSuccess { response ->
                enterRoom(
                    room = response.room,
                    seatId = response.room.ownerSeatId,
                    sessionId = response.ownerSessionId,
                    sessionSecret = response.ownerSessionSecret,
                    resumeToken = response.ownerResumeToken,
                    role = LocalPlayerRole.HOST,
                    joinUrl = response.joinUrl,
                    speech = AppText.string(R.string.fmt_room_created_speech, response.room.roomCode),
                    sound = SoundEffect.CREATE_ROOM,
                )
            }.onFailure { handleRoomOperationFailure(AppText.string(R.string.error_create_room_failed), it) }
        }
    }

    /**
     * A typed code or a pasted link: a link with a ticket joins by ticket, anything else by code.
     */
    fun joinRoomByInput(input: String, spectate: Boolean) {
        // Unparseable input reports the room-code error without a network call.
        val target = RoomJoinContentParser.parse(input)
        if (target == null) handleRoomOperationFailure(AppText.string(R.string.error_input_room_code), null) else enterTarget(target, spectate)
    }

    /**
     * A ticket link goes through the ticket endpoints and a bare code through the code endpoints;
     * spectate picks the spectator version of each.
     */
    private fun enterTarget(target: RoomJoinTarget, spectate: Boolean) = when (target) {
        is RoomJoinTarget.Ticket -> if (spectate) spectateRoomByTicket(target.roomId, target.joinTicket) else joinRoomByTicket(target.roomId, target.joinTicket)
        is RoomJoinTarget.RoomCode -> if (spectate) spectateRoomByCode(target.roomCode) else joinRoomByCode(target.roomCode, fromHistory = false)
    }

    /**
     * Joins or spectates once a nickname is set; the server's answer enters the room.
     */
    private fun <T> enterWithNickname(
        action: PendingNicknameAction,
        failure: Int,
        request: suspend (nickname: String, gameId: String) -> T,
        enter: (T) -> Unit,
    ) {
        // The nickname check comes first, so without a name nothing is sent until confirmNickname
        // replays the action.
        val nickname = nicknameOrAsk(action) ?: return
        val gameId = _uiState.value.localMultiplayer.gameId.name
        viewModelScope.launch {
            runCatching { request(nickname, gameId) }
                .onSuccess(enter)
                .onFailure { handleRoomOperationFailure(AppText.string(failure), it) }
        }
    }

    /**
     * fromHistory is only carried in the parked action for its replay; the request itself does not
     * use it.
     */
    fun joinRoomByCode(roomCode: String, fromHistory: Boolean) = enterWithNickname(
        PendingNicknameAction.JoinByRoomCode(roomCode, fromHistory),
        R.string.online_join_room,
        { nickname, gameId -> roomSessionService.joinByRoomCode(JoinRoomByRoomCodeRequest(roomCode, gameId, nickname)) },
        ::enterJoinedRoom,
    )

    private fun joinRoomByTicket(roomId: String, joinTicket: String) = enterWithNickname(
        PendingNicknameAction.JoinByTicket(roomId, joinTicket),
        R.string.online_join_room,
        { nickname, gameId -> roomSessionService.joinByTicket(roomId, JoinRoomByTicketRequest(joinTicket, gameId, nickname)) },
        ::enterJoinedRoom,
    )

    private fun enterJoinedRoom(response: JoinRoomResponse) {
        // The join is waiting for approval when the room's pending seat is the seat assigned to
        // this phone; the pair code is kept only in that case.
        val pending = response.room.pendingApprovalSeatId == response.assignedSeatId
        enterRoom(
            room = response.room,
            seatId = response.assignedSeatId,
            sessionId = response.sessionId,
            sessionSecret = response.sessionSecret,
            resumeToken = response.resumeToken,
            role = LocalPlayerRole.GUEST,
            pairCode = response.pairCode.takeIf { pending },
            speech = if (pending) joinPendingSpeech(false, response.pairCode) else joinApprovedSpeech(false),
            sound = SoundEffect.CONNECT,
        )
    }

    fun spectateRoomByCode(roomCode: String) = enterWithNickname(
        PendingNicknameAction.SpectateByRoomCode(roomCode),
        R.string.error_enter_spectate_failed,
        { nickname, gameId -> roomSessionService.spectateByRoomCode(SpectateRoomByRoomCodeRequest(roomCode, gameId, nickname)) },
        ::enterSpectatedRoom,
    )

    private fun spectateRoomByTicket(roomId: String, joinTicket: String) = enterWithNickname(
        PendingNicknameAction.SpectateByTicket(roomId, joinTicket),
        R.string.error_enter_spectate_failed,
        { nickname, gameId -> roomSessionService.spectateByTicket(roomId, SpectateRoomByTicketRequest(joinTicket, gameId, nickname)) },
        ::enterSpectatedRoom,
    )

    /**
     * A spectator's spoken text is the spectator status for the room's state, the same line that
     * withRoom shows.
     */
    private fun enterSpectatedRoom(response: SpectateRoomResponse) {
        enterRoom(
            room = response.room,
            seatId = response.seatId,
            sessionId = response.sessionId,
            sessionSecret = response.sessionSecret,
            resumeToken = response.resumeToken,
            role = LocalPlayerRole.SPECTATOR,
            speech = spectatorStatusText(response.room.status, response.room.roomStage),
            sound = SoundEffect.CONNECT,
        )
    }

    private fun enterRoom(
        room: RoomSummary,
        seatId: String,
        sessionId: String,
        sessionSecret: String,
        resumeToken: String,
        role: LocalPlayerRole,
        joinUrl: String? = null,
        pairCode: String? = null,
        speech: String,
        sound: SoundEffect,
    ) {
        // The room's game id string is parsed; an unknown value falls back to the lobby's game.
        val gameId = runCatching { GameId.valueOf(room.gameId) }.getOrDefault(_uiState.value.localMultiplayer.gameId)
        // Clearing roomClosing lets socket losses in this room trigger reconnects again.
        roomClosing = false
        localMatchPersistenceEnabled = true
        _uiState.update { state ->
            val local = state.localMultiplayer.copy(
                gameId = gameId,
                roomId = room.roomId,
                roomCode = room.roomCode,
                roomName = room.roomName,
                joinUrl = joinUrl,
                seatId = seatId,
                sessionId = sessionId,
                sessionSecret = sessionSecret,
                resumeToken = resumeToken,
                playerRole = role,
                playerRoleLabel = AppText.string(
                    when (role) {
                        LocalPlayerRole.HOST -> R.string.online_default_owner
                        LocalPlayerRole.SPECTATOR -> R.string.online_default_spectator
                        else -> R.string.online_default_player
                    },
                ),
                authDigits = pairCode,
                authoritativeRuntime = room.isOfficial,
            ).withRoom(room)
            // Entering a room lands on the room page whatever route was showing.
            state.copy(currentGameId = gameId, route = AppRoute.LOCAL_MULTIPLAYER, localMultiplayer = local)
                .withFeedback(speech = speech, interrupt = true, sound = sound, haptic = HapticEffect.SUCCESS)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The room goes into the recent list with its resume token before the socket opens;
            // both run in the same IO coroutine, one after the other.
            gameStateStorage.saveRecentRoom(
                RecentRoomUi(
                    gameId = gameId,
                    roomCode = room.roomCode,
                    roomName = room.roomName,
                    lastUsedAtMillis = System.currentTimeMillis(),
                    roomId = room.roomId,
                    resumeToken = resumeToken,
                    createdByMe = role == LocalPlayerRole.HOST,
                    isOfficial = room.isOfficial,
                ),
            )
            connectRealtime()
        }
    }

    /**
     * The room's summary folded into the local state, with the status line for this phone's role.
     */
    private fun LocalMultiplayerUiState.withRoom(room: RoomSummary): LocalMultiplayerUiState {
        // The status line takes the first rule that fits. A spectator sees spectator text. The
        // owner or the waiting joiner sees the pending text during JOIN_PENDING. A finished stage
        // shows the result. A playing or recovering match shows whose turn it is. Anything else
        // shows the joined-room text.
        val isOwner = seatId == room.ownerSeatId
        val pendingSeat = room.seats.firstOrNull { it.seatId == room.pendingApprovalSeatId }
        val stage = resolvedRoomStage(room.status, room.roomStage)
        val status = when {
            playerRole == LocalPlayerRole.SPECTATOR -> spectatorStatusText(room.status, room.roomStage)
            room.status == RoomStatus.JOIN_PENDING && (isOwner || pendingSeat?.seatId == seatId) -> joinPendingStatusText(isOwner)
            stage == RoomStage.FINISHED -> resultLabel ?: AppText.string(R.string.status_match_finished)
            gameReady && (stage == RoomStage.PLAYING || stage == RoomStage.RECOVERING) -> turnText(this)
            else -> joinedRoomStatusText(room, isOwner)
        }
        // matchId and authDigits keep their old values when the room gives none; the old pair code
        // is kept only while this phone's seat is the pending one. connectedPlayerCount counts
        // seats that are not EMPTY.
        return copy(
            roomCode = room.roomCode,
            roomName = room.roomName,
            statusText = status,
            roomStatus = publicRoomStatusLabel(room.roomStage, room.status),
            roomStage = room.roomStage,
            matchId = room.matchId ?: matchId,
            roomVisibility = room.visibility,
            allowSpectators = room.allowSpectators,
            isOfficial = room.isOfficial,
            pendingApprovalSeatId = room.pendingApprovalSeatId,
            pendingApprovalDisplayName = pendingSeat?.let { seatDisplayNameOrFallback(it, AppText.string(R.string.online_default_player)) },
            authDigits = room.pairCode ?: authDigits.takeIf { room.pendingApprovalSeatId == seatId },
            connectedPlayerCount = room.seats.count { it.participantStatus != ParticipantStatus.EMPTY },
            spectatorCount = room.spectatorCount,
            spectatorDisplayNames = room.spectatorDisplayNames,
            requiredPlayerCount = room.requiredPlayers,
            seats = room.seats,
            availableActions = room.availableActions,
        )
    }

    /**
     * A state without a room does nothing; missing session fields are sent as empty strings.
     */
    private suspend fun connectRealtime() {
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId ?: return
        runCatching {
            // The room id is captured when connecting, and each event is handled on the main
            // dispatcher against it.
            roomSessionService.connectRealtime(roomId, local.sessionId.orEmpty(), local.sessionSecret.orEmpty()) { event ->
                viewModelScope.launch(Dispatchers.Main) { handleRealtimeEvent(roomId, event) }
            }
        }.onSuccess {
            // The flag is also set by the Connected event, so either path marks the socket as up.
            realtimeConnected = true
        }.onFailure { handleRoomOperationFailure(AppText.string(R.string.online_error_connect_failed), it) }
    }

    private fun handleRealtimeEvent(roomId: String, event: RoomRealtimeEvent) {
        // Events that arrive after this phone has moved to another room, or left, are dropped.
        if (_uiState.value.localMultiplayer.roomId != roomId) return
        when (event) {
            RoomRealtimeEvent.Connected -> realtimeConnected = true
            is RoomRealtimeEvent.EnvelopeReceived -> handleEnvelope(event.envelope)
            // The socket is marked down in every such case, but loss handling runs only when this
            // phone is not leaving on purpose.
            RoomRealtimeEvent.Disconnected, is RoomRealtimeEvent.Closed, is RoomRealtimeEvent.Error -> {
                realtimeConnected = false
                if (!roomClosing) onRealtimeLost()
            }
        }
    }

    private fun handleEnvelope(envelope: RealtimeEnvelope) {
        when (envelope.messageType) {
            // A ROOM_UPDATED without a "room" key is ignored.
            ROOM_UPDATED -> envelope.payload["room"]?.let { onRoomUpdated(json.decodeFromJsonElement(RoomSummary.serializer(), it)) }
            ROOM_CLOSED -> {
                val reason = (envelope.payload["reason"] as? JsonPrimitive)?.contentOrNull
                val isHost = _uiState.value.localMultiplayer.playerRole == LocalPlayerRole.HOST
                // A close from the server sends everyone back to the lobby, with text worded for
                // the owner or for the others.
                leaveRoomLocally(roomClosedStatusText(reason, isHost), roomClosedSpeech(reason, isHost))
            }
            else -> handleRoomMessage(envelope)
        }
    }

    /**
     * Speech is chosen by the first case that fits, and the room is folded into the state in every
     * case.
     */
    private fun onRoomUpdated(room: RoomSummary) {
        val before = _uiState.value.localMultiplayer
        val isOwner = before.seatId == room.ownerSeatId
        val mySeat = room.seats.firstOrNull { it.seatId == before.seatId }
        val wasPending = before.pendingApprovalSeatId
        // Other players are the occupied seats that are not this phone's own.
        val others = { seats: List<SeatSummary> -> seats.filter { it.seatId != before.seatId && it.participantStatus != ParticipantStatus.EMPTY } }
        // The ready counts are compared before and after the update, so an opponent toggling ready
        // is announced. Going from 0 to 1 ready speaks the ready line, and from 1 to 0 the
        // not-ready line.
        val otherReadyBefore = others(before.seats).count { it.readyToStart }
        val otherReadyNow = others(room.seats).count { it.readyToStart }
        var speech: String? = null
        var sound: SoundEffect? = null
        when {
            // Only the owner hears a new join request, and only when the pending seat differs from
            // the one already pending.
            room.pendingApprovalSeatId != null && room.pendingApprovalSeatId != wasPending && isOwner -> {
                speech = joinPendingSpeech(true, room.pairCode)
                sound = SoundEffect.PAIRING_REQUEST
            }
            // The owner's own answer speaks for itself (answerJoinRequest); the joiner hears it here.
            !isOwner && wasPending == before.seatId && room.pendingApprovalSeatId == null && mySeat?.participantStatus != ParticipantStatus.EMPTY -> {
                speech = joinApprovedSpeech(false)
                sound = SoundEffect.CONNECT
            }
            before.playerRole != LocalPlayerRole.SPECTATOR && otherReadyNow != otherReadyBefore ->
                speech = opponentReadySpeech(otherReadyNow > otherReadyBefore)
            // READY is announced only when the stage before the update was not PREPARING.
            room.status == RoomStatus.READY && before.roomStage != RoomStage.PREPARING -> speech = roomReadySpeech(before.playerRole)
        }
        _uiState.update {
            it.copy(localMultiplayer = it.localMultiplayer.withRoom(room)).withFeedback(speech = speech, sound = sound)
        }
    }

    /**
     * The owner answers a pending joiner over the room's socket.
     */
    fun answerJoinRequest(approve: Boolean) {
        // Without a pending seat there is nothing to answer.
        val seatId = _uiState.value.localMultiplayer.pendingApprovalSeatId ?: return
        viewModelScope.launch {
            runCatching { sendEnvelope(ROOM_ACTION, buildJsonObject { put("seatId", seatId) }, actionType = if (approve) "APPROVE_JOIN" else "REJECT_JOIN") }
                .onSuccess {
                    val text = if (approve) joinApprovedStatusText(true) else joinRejectedStatusText(true)
                    _uiState.update {
                        it.copy(localMultiplayer = it.localMultiplayer.copy(statusText = text))
                            .withFeedback(speech = text, haptic = if (approve) HapticEffect.SUCCESS else HapticEffect.BUTTON)
                    }
                }
                .onFailure { handleRoomOperationFailure(AppText.string(R.string.status_sync_failed), it) }
        }
    }

    fun toggleReady() {
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId ?: return
        // The request sends the opposite of this phone's current ready flag; a seat that is not
        // found counts as not ready, so the request asks for ready.
        val ready = !(local.seats.firstOrNull { it.seatId == local.seatId }?.readyToStart ?: false)
        viewModelScope.launch {
            runCatching { roomSessionService.updateReadyState(roomId, UpdateReadyStateRequest(local.sessionId.orEmpty(), local.sessionSecret.orEmpty(), ready)) }
                .onSuccess { room ->
                    val required = room.requiredPlayers
                    // The counts come from the server's answer, not the local copy, so the spoken
                    // line matches the room after the change.
                    val connected = room.seats.count { it.participantStatus != ParticipantStatus.EMPTY }
                    _uiState.update {
                        val updated = it.localMultiplayer.withRoom(room)
                        it.copy(localMultiplayer = updated.copy(statusText = selfReadyStatusText(ready, connected, required)))
                            .withFeedback(speech = selfReadySpeech(ready, connected, required), haptic = HapticEffect.BUTTON)
                    }
                }
                .onFailure { handleRoomOperationFailure(AppText.string(R.string.status_sync_failed), it) }
        }
    }

    /**
     * The room that the server returns after the kick replaces the local one.
     */
    fun kickSeat(seatId: String) {
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId ?: return
        viewModelScope.launch {
            runCatching { roomSessionService.kickSeat(roomId, KickSeatRequest(local.sessionId.orEmpty(), local.sessionSecret.orEmpty(), seatId)) }
                .onSuccess { room ->
                    _uiState.update {
                        it.copy(localMultiplayer = it.localMultiplayer.withRoom(room)).withFeedback(speech = kickedPlayerSpeech(), haptic = HapticEffect.ALERT)
                    }
                }
                .onFailure { handleRoomOperationFailure(AppText.string(R.string.action_kick), it) }
        }
    }

    /**
     * The server's answer is folded in, so the switch shows what the server stored.
     */
    fun updateSpectatorPolicy(allowSpectators: Boolean) {
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId ?: return
        viewModelScope.launch {
            runCatching {
                roomSessionService.updateSpectatorPolicy(roomId, UpdateSpectatorPolicyRequest(local.sessionId.orEmpty(), local.sessionSecret.orEmpty(), allowSpectators))
            }.onSuccess { room -> updateLocal { it.withRoom(room) } }
                .onFailure { handleRoomOperationFailure(AppText.string(R.string.spectator_title), it) }
        }
    }

    /**
     * Leaves the room; the owner's leaving closes it for everyone.
     */
    fun stopRoomSession() {
        // Outside a room this is only navigation home.
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId
        if (roomId == null) {
            navigate(AppRoute.HOME)
            return
        }
        // Set before the server call, so the socket close that the leave causes is not taken for a
        // lost connection.
        roomClosing = true
        viewModelScope.launch {
            // The outcome is discarded, so the phone leaves locally whether or not the close or
            // leave call succeeded.
            runCatching {
                if (local.playerRole == LocalPlayerRole.HOST) {
                    roomSessionService.closeRoom(roomId, CloseRoomRequest(local.sessionId.orEmpty(), local.sessionSecret.orEmpty()))
                } else {
                    roomSessionService.leaveRoom(roomId, LeaveRoomRequest(local.sessionId.orEmpty(), local.sessionSecret.orEmpty()))
                }
            }
            val isHost = local.playerRole == LocalPlayerRole.HOST
            // For the owner, "room_closed" is passed as the reason, so the owner gets the same
            // closed-room text that a server close gives.
            leaveRoomLocally(
                if (isHost) roomClosedStatusText("room_closed", true) else AppText.string(R.string.status_left_room),
                if (isHost) roomClosedSpeech("room_closed", true) else AppText.string(R.string.status_left_room),
            )
        }
    }

    /**
     * Cancels any waiting reconnect, closes the socket and resets the room to a fresh lobby. The
     * public and recent room lists, the filter and the endpoint carry over; then both lists are
     * loaded again.
     */
    private fun leaveRoomLocally(statusText: String, speech: String) {
        roomClosing = true
        autoRoomReconnectJob?.cancel()
        autoRoomReconnectJob = null
        viewModelScope.launch { roomSessionService.disconnect() }
        realtimeConnected = false
        _uiState.update { state ->
            val previous = state.localMultiplayer
            state.copy(
                route = AppRoute.LOCAL_MULTIPLAYER,
                localMultiplayer = lobbyState(previous.gameId, statusText).copy(
                    publicRooms = previous.publicRooms,
                    recentRooms = previous.recentRooms,
                    publicRoomFilter = previous.publicRoomFilter,
                    connectedEndpointName = previous.connectedEndpointName,
                ),
            ).withFeedback(speech = speech, interrupt = true, sound = SoundEffect.DISCONNECT, haptic = HapticEffect.ALERT)
        }
        viewModelScope.launch { loadRecentRooms() }
        refreshPublicRooms()
    }

    /**
     * Room text from an intent, a pasted link or a QR code: the join-or-spectate choice opens.
     */
    fun joinByScannedContent(content: String) {
        // Unparseable content reports the room-code error and opens nothing.
        val target = RoomJoinContentParser.parse(content)
        if (target == null) {
            handleRoomOperationFailure(AppText.string(R.string.error_input_room_code), null)
            return
        }
        // The game comes from a ticket's game id, trimmed and upper-cased, so " gomoku " becomes
        // GOMOKU. Without a usable id it is the open lobby's game, and outside the lobby it is the
        // current game.
        val gameId = (target as? RoomJoinTarget.Ticket)?.gameId?.let { id -> runCatching { GameId.valueOf(id.trim().uppercase()) }.getOrNull() }
            ?: _uiState.value.localMultiplayer.gameId.takeIf { _uiState.value.route == AppRoute.LOCAL_MULTIPLAYER } ?: _uiState.value.currentGameId
        // Outside a room, the lobby for that game opens unless it is already showing; inside a
        // room, the route is left alone.
        if (_uiState.value.localMultiplayer.roomId == null &&
            (_uiState.value.route != AppRoute.LOCAL_MULTIPLAYER || _uiState.value.localMultiplayer.gameId != gameId)
        ) {
            startSelectedLocalGame(gameId)
        }
        // The target waits for chooseRoomJoin, which picks join or spectate.
        pendingJoinTarget = target
        val label = when (target) {
            is RoomJoinTarget.Ticket -> AppText.string(R.string.dialog_room_invite_fallback)
            is RoomJoinTarget.RoomCode -> AppText.string(R.string.fmt_room_code_value, target.roomCode)
        }
        _uiState.update { it.copy(showRoomJoinChoiceDialog = true, roomJoinChoiceLabel = label).withFeedback(sound = SoundEffect.PAIRING_REQUEST) }
    }

    /**
     * Answers the join-or-spectate choice for the room that a link or code named.
     */
    fun chooseRoomJoin(spectate: Boolean) {
        // The target is taken before dismissRoomJoinChoiceDialog clears the field.
        val target = pendingJoinTarget ?: return
        dismissRoomJoinChoiceDialog()
        enterTarget(target, spectate)
    }

    fun dismissRoomJoinChoiceDialog() {
        pendingJoinTarget = null
        _uiState.update { it.copy(showRoomJoinChoiceDialog = false, roomJoinChoiceLabel = null) }
    }

    /**
     * A failed room call: the server's message is shown and spoken.
     */
    internal fun handleRoomOperationFailure(message: String, cause: Throwable?) {
        // With a cause that yields text, the status reads the message, a separator and the detail;
        // a null cause or blank detail leaves the message alone.
        val detail = cause?.let(::userMessageOf)
        val text = if (detail.isNullOrBlank()) message else "$message：$detail"
        _uiState.update {
            it.copy(localMultiplayer = it.localMultiplayer.copy(statusText = text))
                .withFeedback(speech = text, interrupt = true, sound = SoundEffect.INVALID_MOVE, haptic = HapticEffect.FAILURE)
        }
    }

    /**
     * Ownership here needs this phone's seat to be flagged isOwner in the seat list; withRoom
     * compares with the room's ownerSeatId instead.
     */
    internal fun isRoomOwner(localState: LocalMultiplayerUiState): Boolean =
        localState.seatId != null && localState.seats.any { it.seatId == localState.seatId && it.isOwner }

    /**
     * Each envelope carries the current room, session, seat, step index, board hash and match id,
     * with a new random message id.
     */
    private suspend fun sendEnvelope(messageType: String, payload: JsonObject, actionType: String? = null) {
        val local = _uiState.value.localMultiplayer
        roomSessionService.sendEnvelope(
            RealtimeEnvelope(
                roomId = local.roomId.orEmpty(),
                sessionId = local.sessionId.orEmpty(),
                seatId = local.seatId.orEmpty(),
                messageType = messageType,
                stepIndex = local.stepIndex,
                boardHash = local.boardHash,
                sentAt = System.currentTimeMillis(),
                messageId = UUID.randomUUID().toString(),
                matchId = local.matchId,
                actionType = actionType,
                payload = payload,
            ),
        )
    }

    // endregion

    // region Online match, recovery and official rooms

    private fun onRealtimeLost() {
        // Losing the socket outside a room does nothing.
        val local = _uiState.value.localMultiplayer
        if (local.roomId == null) return
        _uiState.update {
            it.copy(localMultiplayer = it.localMultiplayer.copy(statusText = AppText.string(R.string.status_disconnected)))
                .withFeedback(speech = AppText.string(R.string.status_disconnected), sound = SoundEffect.DISCONNECT, haptic = HapticEffect.ALERT)
        }
        // In the background, reconnecting waits until onAppForegroundChanged sees the app in front
        // again.
        if (appInForeground) scheduleRoomReconnect()
    }

    private fun scheduleRoomReconnect() {
        // A waiting reconnect makes further calls do nothing until it runs or is cancelled.
        if (autoRoomReconnectJob != null) return
        autoRoomReconnectJob = viewModelScope.launch { scheduleAutoRoomReconnect(AUTO_ROOM_RECONNECT_DELAY_MS) }
    }

    /**
     * A reconnect needs the room not to be closing, a room id and a non-blank resume token.
     */
    internal fun shouldAttemptRoomAutoReconnect(localState: LocalMultiplayerUiState): Boolean =
        !roomClosing && localState.roomId != null && !localState.resumeToken.isNullOrBlank()

    /**
     * Takes the seat again with the resume token, reconnects the socket and asks for the board.
     */
    internal suspend fun performReconnectRoomSession(manual: Boolean, automatic: Boolean) {
        // The resume token yields a new seat, session and secret, and the room is folded in before
        // the socket reconnects.
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId ?: return
        updateLocal { it.copy(statusText = AppText.string(R.string.status_reconnect_in_progress)) }
        runCatching { roomSessionService.reconnect(roomId, ReconnectRequest(local.resumeToken.orEmpty())) }
            .onSuccess { response ->
                _uiState.update {
                    it.copy(
                        localMultiplayer = it.localMultiplayer.copy(
                            seatId = response.seatId,
                            sessionId = response.sessionId,
                            sessionSecret = response.sessionSecret,
                            recoveryStatus = AppText.string(R.string.status_recover_after_reconnect),
                        ).withRoom(response.room),
                    ).withFeedback(
                        speech = AppText.string(R.string.status_recover_after_reconnect).takeIf { manual || automatic },
                        sound = SoundEffect.RECOVER_CONNECTION,
                    )
                }
                // connectRealtime sets realtimeConnected on success, so the check that follows
                // sees the new socket's state.
                connectRealtime()
                // A snapshot is requested only when the socket is up and a match is running or has
                // made at least one step.
                if (realtimeConnected && (_uiState.value.localMultiplayer.gameReady || _uiState.value.localMultiplayer.stepIndex > 0)) {
                    requestRecoverySnapshot(_uiState.value.localMultiplayer)
                }
            }
            .onFailure { handleRoomOperationFailure(AppText.string(R.string.error_reconnect_failed), it) }
    }

    /**
     * A match is worth keeping only while it has a room and a non-blank resume token, the same
     * fields that a reconnect needs.
     */
    internal fun shouldPersistLocalMatch(state: LocalMultiplayerUiState): Boolean =
        state.roomId != null && !state.resumeToken.isNullOrBlank()

    /**
     * Resumes the online session saved before the app was closed.
     */
    fun recoverLocalMultiplayerSession() {
        // The saved flag is cleared in both branches, so the resume offer shows only once.
        viewModelScope.launch {
            val saved = gameStateStorage.loadLocalMatch()
            if (saved == null || saved.roomId == null) {
                _uiState.update { it.copy(hasSavedLocalMatch = false) }
                return@launch
            }
            roomClosing = false
            localMatchPersistenceEnabled = true
            val rules = GameRuleRegistry.from(saved.gameId)
            // The saved match opens on the board when it was playing, or on the room page
            // otherwise. Score and legal moves are recomputed from the saved board.
            _uiState.update {
                it.copy(
                    hasSavedLocalMatch = false,
                    currentGameId = saved.gameId,
                    route = if (saved.gameReady) AppRoute.LOCAL_MULTIPLAYER_GAME else AppRoute.LOCAL_MULTIPLAYER,
                    localMultiplayer = saved.copy(
                        authoritativeRuntime = saved.isOfficial,
                        score = rules.score(saved.board),
                        legalMoves = legalMovesFor(saved, saved.board, saved.currentTurn),
                    ),
                ).withFeedback(sound = SoundEffect.RECOVER_CONNECTION)
            }
            // manual = true makes the reconnect speak its recovery line.
            performReconnectRoomSession(manual = true, automatic = false)
        }
    }

    /**
     * The host's side maps to the owner seat and the other side to the first occupied non-owner
     * seat.
     */
    private fun sideSeatId(local: LocalMultiplayerUiState, disc: Disc): String? {
        val hostSeat = local.seats.firstOrNull { it.isOwner }?.seatId
        val guestSeat = local.seats.firstOrNull { !it.isOwner && it.participantStatus != ParticipantStatus.EMPTY }?.seatId
        return if (disc == hostDisc) hostSeat else guestSeat
    }

    /**
     * Moves are offered only to a seated player on their own turn; spectators hold EMPTY and get
     * none.
     */
    private fun legalMovesFor(local: LocalMultiplayerUiState, board: List<List<BoardPiece?>>, turn: Disc): Set<CellCoordinate> =
        if (local.localPlayerDisc != Disc.EMPTY && turn == local.localPlayerDisc) GameRuleRegistry.from(local.gameId).legalMoves(board, turn) else emptySet()

    /**
     * The owner starts a match: the room server runs official rooms; elsewhere the owner's phone
     * is the authority and sends the match's configuration to the others.
     */
    fun startLocalMatch() {
        // Official rooms hand the start to the room server.
        val local = _uiState.value.localMultiplayer
        if (local.authoritativeRuntime) {
            startAuthoritativeMatch()
            return
        }
        // Outside official rooms, only the owner's phone may start a match.
        if (!isRoomOwner(local)) return
        val rules = GameRuleRegistry.from(local.gameId)
        // The owner takes the first-turn side in the first match, when there is no matchId or
        // hostDisc is EMPTY, and swaps sides each match after. If firstTurn is BLACK, the owner
        // plays BLACK, then WHITE, then BLACK again.
        hostDisc = if (local.matchId == null || hostDisc == Disc.EMPTY) rules.firstTurn else rules.opponentOf(hostDisc)
        val board = rules.initialBoard()
        val config = RoomProtocolMessage.MatchConfig(
            gameId = local.gameId.name,
            hostColor = hostDisc.name,
            difficulty = AiDifficulty.NORMAL.name,
            stepIndex = 0,
            boardHash = rules.boardHash(board),
            currentTurn = rules.firstTurn.name,
            encodedBoard = rules.encodeBoard(board),
        )
        // The new match id is stored before the send, because sendEnvelope reads it from the
        // state.
        updateLocal { it.copy(matchId = UUID.randomUUID().toString()) }
        // The owner applies the configuration itself before sending it, so its board opens without
        // waiting for the network.
        applyMatchConfig(config, isHost = true)
        viewModelScope.launch {
            runCatching { sendRoomProtocol(config) }.onFailure { handleRoomOperationFailure(AppText.string(R.string.status_need_start_match), it) }
        }
    }

    fun startNextLocalMatch() = startLocalMatch()

    private fun applyMatchConfig(config: RoomProtocolMessage.MatchConfig, isHost: Boolean) {
        val local = _uiState.value.localMultiplayer
        val rules = GameRuleRegistry.from(local.gameId)
        // A board that cannot be decoded falls back to the initial board.
        val board = rules.decodeBoard(config.encodedBoard) ?: rules.initialBoard()
        val host = Disc.valueOf(config.hostColor)
        hostDisc = host
        // The owner takes hostColor, a guest takes the other side, and anyone else gets EMPTY and
        // only watches.
        val mine = when {
            isHost -> host
            local.playerRole == LocalPlayerRole.GUEST -> rules.opponentOf(host)
            else -> Disc.EMPTY
        }
        val turn = Disc.valueOf(config.currentTurn)
        // A watcher hears the side to move; a player hears their own side.
        val started = AppText.string(R.string.fmt_match_started, rules.title, if (mine == Disc.EMPTY) rules.sideLabel(turn) else rules.sideLabel(mine))
        _uiState.update {
            val next = it.localMultiplayer.copy(
                board = board,
                currentTurn = turn,
                score = rules.score(board),
                gameReady = true,
                localPlayerDisc = mine,
                stepIndex = config.stepIndex,
                boardHash = config.boardHash,
                moveLog = emptyList(),
                lastMoveLabel = AppText.string(R.string.lit_appviewmodel_008),
                lastMoveCoordinate = null,
                selectedCoordinate = null,
                resultLabel = null,
                showResultDialog = false,
                awaitingMoveCommit = false,
                awaitingDrawResponse = false,
                pendingDrawOfferSeatId = null,
                positionHistory = positionHistoryEntry(it.localMultiplayer.gameId, board, turn),
                sessionPhaseLabel = AppText.string(R.string.status_match_playing),
            )
            // The route moves to the board, and withTurn fills in legal moves, the turn's seat and
            // the status line.
            it.copy(route = AppRoute.LOCAL_MULTIPLAYER_GAME, localMultiplayer = next.withTurn())
                .withFeedback(speech = started, interrupt = true, sound = SoundEffect.GAME_START, haptic = HapticEffect.SUCCESS)
        }
    }

    /**
     * The turn's legal moves, its seat and its status line, for the board and turn already set.
     */
    private fun LocalMultiplayerUiState.withTurn(): LocalMultiplayerUiState {
        // The status is built from the copy that already has the turn's seat, so turnText reads
        // the updated state.
        val next = copy(legalMoves = legalMovesFor(this, board, currentTurn), currentTurnSeatId = sideSeatId(this, currentTurn))
        return next.copy(statusText = turnText(next))
    }

    /**
     * EMPTY as the current turn means the match is over and shows the result; this phone's own
     * side shows the your-turn line; any other side names that side.
     */
    private fun turnText(local: LocalMultiplayerUiState): String {
        val rules = GameRuleRegistry.from(local.gameId)
        return when {
            local.currentTurn == Disc.EMPTY -> local.resultLabel ?: AppText.string(R.string.status_match_finished)
            local.currentTurn == local.localPlayerDisc -> AppText.string(R.string.speech_preview_turn_you)
            else -> AppText.string(R.string.fmt_turn_disc, rules.sideLabel(local.currentTurn))
        }
    }

    /**
     * A tap on the online board: a selection (Xiangqi), the owner's committed move, a guest's move
     * request to the owner, or a move to the room server in official rooms.
     */
    fun onLocalMultiplayerMove(move: CellCoordinate) {
        val local = _uiState.value.localMultiplayer
        // Taps are ignored before the match, for watchers, and while a sent move waits for the
        // owner's commit.
        if (!local.gameReady || local.localPlayerDisc == Disc.EMPTY || local.awaitingMoveCommit) return
        if (local.currentTurn != local.localPlayerDisc) {
            handleRoomOperationFailure(AppText.string(R.string.status_not_your_turn), null)
            return
        }
        val rules = GameRuleRegistry.from(local.gameId)
        // The rules turn the tap into a committed move or a selection change, as in onPlayerMove.
        val tap = rules.onCellTapped(local.board, local.localPlayerDisc, move, local.selectedCoordinate)
        val committed = tap.committedMove
        if (committed == null) {
            if (tap.selectedCoordinate == null && tap.announcement == null) {
                handleRoomOperationFailure(AppText.string(R.string.fmt_invalid_coordinate, move.label), null)
            } else {
                _uiState.update {
                    it.copy(localMultiplayer = it.localMultiplayer.copy(selectedCoordinate = tap.selectedCoordinate, legalMoves = tap.legalMoves))
                        .withFeedback(speech = tap.announcement, interrupt = true, haptic = HapticEffect.BUTTON)
                }
            }
            return
        }
        // The selection is cleared before the move leaves, whichever path handles it.
        updateLocal { it.copy(selectedCoordinate = null) }
        when {
            // Official Xiangqi sends the encoded from-to move; the other official games send the
            // tapped cell.
            local.authoritativeRuntime -> viewModelScope.launch {
                if (local.gameId == GameId.XIANGQI) submitAuthoritativeXiangqiMove(local, committed) else submitAuthoritativeBoardMove(local, move)
            }
            // The owner's own move is committed at once and sent to the others.
            isRoomOwner(local) -> commitHostMove(local.localPlayerDisc, committed)
            else -> {
                // A guest waits for the owner. awaitingMoveCommit blocks further taps until a
                // MoveCommitted or snapshot arrives, or until the send fails.
                updateLocal { it.copy(awaitingMoveCommit = true, statusText = AppText.string(R.string.fmt_selected_move_wait_host, committed.label)) }
                viewModelScope.launch {
                    runCatching { sendRoomProtocol(RoomProtocolMessage.MoveRequest(committed.encoded, local.stepIndex)) }
                        .onFailure {
                            updateLocal { state -> state.copy(awaitingMoveCommit = false) }
                            handleRoomOperationFailure(AppText.string(R.string.error_send_move_failed), it)
                        }
                }
            }
        }
    }

    /**
     * Sends the encoded Xiangqi move to the room server and applies the board it returns.
     */
    private suspend fun submitAuthoritativeXiangqiMove(localState: LocalMultiplayerUiState, move: GameMove) {
        runCatching {
            roomSessionService.submitAuthoritativeXiangqiMove(
                roomId = localState.roomId.orEmpty(),
                request = SubmitAuthoritativeReversiMoveRequest(localState.sessionId.orEmpty(), localState.sessionSecret.orEmpty(), move.encoded),
            )
        }.onSuccess { applyAuthoritativeBoardState(it) }
            .onFailure { handleRoomOperationFailure(AppText.string(R.string.lit_appviewmodel_113), it) }
    }

    /**
     * The owner applies a move with the game's rules and sends the committed result to the room.
     * Returns the refusal reason, or null when the move was committed.
     */
    private fun commitHostMove(mover: Disc, move: GameMove): String? {
        // The owner applies every move, its own or a guest's, to its own board before anything is
        // sent.
        val local = _uiState.value.localMultiplayer
        val rules = GameRuleRegistry.from(local.gameId)
        val result = rules.applyMove(local.board, mover, move)
            ?: return AppText.string(R.string.fmt_invalid_coordinate, move.to.label).also { if (mover == local.localPlayerDisc) handleRoomOperationFailure(it, null) }
        // Repetition is refused for both sides here. Only the owner's own refusal is announced
        // locally; for a guest's move, the returned reason goes back to handleRoomMessage, which
        // sends the guest a snapshot.
        if (repeatedPositionKind(local.gameId, local.positionHistory, result.board, result.nextTurn) != null) {
            return AppText.string(R.string.xiangqi_forbidden_repetition).also { if (mover == local.localPlayerDisc) handleRoomOperationFailure(it, null) }
        }
        // The committed step is one past the current one and carries the board hash it was built
        // on, so a guest can tell whether it follows from its own board.
        val committed = RoomProtocolMessage.MoveCommitted(
            coordinate = move.encoded,
            stepIndex = local.stepIndex + 1,
            boardHash = rules.boardHash(result.board),
            currentTurn = result.nextTurn.name,
            encodedBoard = rules.encodeBoard(result.board),
            previousBoardHash = local.boardHash,
        )
        // The commit is applied locally before the result, so the last move shows before the
        // result.
        applyCommittedMove(committed, mover)
        val finished = if (result.gameEnded) {
            RoomProtocolMessage.GameFinished(committed.stepIndex, committed.boardHash, resultLabelOf(rules, rules.winner(result.board)))
        } else {
            null
        }
        finished?.let(::applyGameFinished)
        viewModelScope.launch {
            runCatching {
                // Both messages go out in one coroutine, commit first and result second.
                sendRoomProtocol(committed)
                finished?.let { sendRoomProtocol(it) }
            }.onFailure { handleRoomOperationFailure(AppText.string(R.string.error_send_move_failed), it) }
        }
        return null
    }

    /**
     * A board or move that cannot be decoded is dropped without changing the state.
     */
    private fun applyCommittedMove(committed: RoomProtocolMessage.MoveCommitted, mover: Disc) {
        val local = _uiState.value.localMultiplayer
        val rules = GameRuleRegistry.from(local.gameId)
        val board = rules.decodeBoard(committed.encodedBoard) ?: return
        val move = GameMove.fromEncoded(committed.coordinate, rules.boardDimensions.rows, rules.boardDimensions.columns) ?: return
        // The flip count is found by replaying the move on the board before it; when that fails,
        // the label is built with 0.
        val flipped = rules.applyMove(local.board, mover, move)?.flippedCount ?: 0
        val moveLabel = GameModules.byId(local.gameId).latestMoveLabel(move.to, move.from, flipped)
        val turn = Disc.valueOf(committed.currentTurn)
        val actor = selfPerspectiveActorLabel(local.gameId, mover, local.localPlayerDisc, AppText.string(R.string.opponent_label))
        val speech = AppText.string(R.string.fmt_actor_move_turn, actor, moveLabel)
        _uiState.update {
            val next = it.localMultiplayer.copy(
                board = board,
                currentTurn = turn,
                score = rules.score(board),
                stepIndex = committed.stepIndex,
                boardHash = committed.boardHash,
                moveLog = it.localMultiplayer.moveLog + "${rules.sideLabel(mover)} $moveLabel",
                lastMoveLabel = AppText.string(R.string.fmt_latest_move_value, rules.sideShortLabel(mover), moveLabel),
                lastMoveCoordinate = move.to,
                selectedCoordinate = null,
                awaitingMoveCommit = false,
                positionHistory = it.localMultiplayer.positionHistory + positionHistoryEntry(local.gameId, board, turn),
            )
            // withTurn recomputes legal moves and the status for the new side to move, and the
            // wait for a commit ends.
            it.copy(localMultiplayer = next.withTurn())
                .withFeedback(speech = speech, interrupt = true, sound = SoundEffect.MOVE, haptic = HapticEffect.MOVE)
        }
    }

    /**
     * Ends the online match for this phone. A missing result label falls back to the generic
     * finished text, and any pending draw offer is dropped.
     */
    private fun applyGameFinished(finished: RoomProtocolMessage.GameFinished) {
        val label = finished.resultLabel ?: AppText.string(R.string.status_match_finished)
        _uiState.update {
            it.copy(
                localMultiplayer = it.localMultiplayer.copy(
                    gameReady = false,
                    currentTurn = Disc.EMPTY,
                    legalMoves = emptySet(),
                    resultLabel = label,
                    showResultDialog = true,
                    statusText = label,
                    awaitingDrawResponse = false,
                    pendingDrawOfferSeatId = null,
                    sessionPhaseLabel = AppText.string(R.string.status_match_finished),
                ),
            ).withFeedback(speech = label, interrupt = true, sound = SoundEffect.RESULT_OPEN, haptic = HapticEffect.ALERT)
        }
    }

    /**
     * Messages between the phones of a room, carried in RealtimeEnvelope.
     */
    private fun handleRoomMessage(envelope: RealtimeEnvelope) {
        // The room server's board arrives as its own message type and bypasses the phone-to-phone
        // protocol.
        if (envelope.messageType == AUTHORITATIVE_STATE) {
            envelope.payload["state"]?.let { applyAuthoritativeBoardState(json.decodeFromJsonElement(AuthoritativeReversiState.serializer(), it)) }
            return
        }
        // The envelope's messageType is put back as the "type" discriminator, undoing
        // sendRoomProtocol; a payload that does not decode is ignored.
        val message = runCatching {
            json.decodeFromJsonElement(
                RoomProtocolMessage.serializer(),
                JsonObject(envelope.payload + ("type" to JsonPrimitive(envelope.messageType))),
            )
        }.getOrNull() ?: return
        val local = _uiState.value.localMultiplayer
        val host = isRoomOwner(local)
        val rules = GameRuleRegistry.from(local.gameId)
        // Owner-only messages check host; a guest ignores move requests and recovery requests, and
        // the owner ignores snapshots.
        when (message) {
            is RoomProtocolMessage.MatchConfig -> {
                updateLocal { it.copy(matchId = envelope.matchId ?: it.matchId) }
                applyMatchConfig(message, isHost = false)
            }
            is RoomProtocolMessage.MoveRequest -> if (host && local.gameReady) {
                val mover = rules.opponentOf(local.localPlayerDisc)
                val move = GameMove.fromEncoded(message.coordinate, rules.boardDimensions.rows, rules.boardDimensions.columns)
                val refusal = when {
                    message.expectedStepIndex != local.stepIndex || local.currentTurn != mover || move == null ->
                        AppText.string(R.string.status_not_your_turn)
                    else -> commitHostMove(mover, move)
                }
                // Any refusal sends the guest the owner's current board, with the reason as its
                // sync text.
                if (refusal != null) {
                    viewModelScope.launch { runCatching { sendCurrentRecoverySnapshot(local, AppText.string(R.string.fmt_host_rejected_reason, refusal)) } }
                }
            }
            is RoomProtocolMessage.MoveCommitted -> when {
                // A commit for the next step whose previous hash matches, or is absent, is applied
                // with the current turn as the mover. One further ahead asks for recovery, and a
                // stale one is ignored. At step 5, step 6 is applied, step 8 asks for recovery,
                // and step 5 is dropped.
                message.stepIndex == local.stepIndex + 1 && (message.previousBoardHash == null || message.previousBoardHash == local.boardHash) ->
                    applyCommittedMove(message, local.currentTurn)
                message.stepIndex > local.stepIndex -> {
                    updateLocal { it.copy(recoveryStatus = AppText.string(R.string.status_progress_mismatch_sync)) }
                    viewModelScope.launch { runCatching { sendRoomProtocol(RoomProtocolMessage.RecoveryRequest(local.stepIndex)) } }
                }
            }
            is RoomProtocolMessage.GameFinished -> applyGameFinished(message)
            is RoomProtocolMessage.RecoveryRequest -> if (host) {
                viewModelScope.launch { runCatching { sendCurrentRecoverySnapshot(local) } }
            }
            is RoomProtocolMessage.RecoverySnapshot -> if (!host) applyRecoverySnapshot(message)
            is RoomProtocolMessage.DrawOffer -> if (message.playerSeatId != local.seatId && local.playerRole != LocalPlayerRole.SPECTATOR) {
                val name = local.seats.firstOrNull { it.seatId == message.playerSeatId }
                    ?.let { seatDisplayNameOrFallback(it, AppText.string(R.string.draw_offer_opponent_fallback)) }
                    ?: AppText.string(R.string.draw_offer_opponent_fallback)
                _uiState.update {
                    it.copy(localMultiplayer = it.localMultiplayer.copy(pendingDrawOfferSeatId = message.playerSeatId, pendingDrawOfferDisplayName = name))
                        .withFeedback(speech = AppText.string(R.string.fmt_local_draw_offer_from, name), sound = SoundEffect.PAIRING_REQUEST, haptic = HapticEffect.ALERT)
                }
            }
            is RoomProtocolMessage.DrawResponse -> {
                // Only the phone that made the offer shows the answer.
                if (message.targetSeatId == local.seatId) {
                    val text = AppText.string(if (message.accepted) R.string.local_draw_established_log else R.string.local_draw_declined_other)
                    _uiState.update {
                        it.copy(localMultiplayer = it.localMultiplayer.copy(awaitingDrawResponse = false, statusText = text))
                            .withFeedback(speech = text, haptic = HapticEffect.DRAW)
                    }
                }
                // On acceptance the owner ends the match for everyone; finishByHost does nothing
                // once the match is over.
                if (message.accepted && host) finishByHost(AppText.string(R.string.result_draw))
            }
            is RoomProtocolMessage.SurrenderRequest -> if (host) finishByHost(message.resultLabel)
        }
    }

    /**
     * The owner ends the match for everyone with the given result.
     */
    private fun finishByHost(resultLabel: String) {
        // The gameReady check stops a second ending after the match is already finished.
        val local = _uiState.value.localMultiplayer
        if (!local.gameReady) return
        val finished = RoomProtocolMessage.GameFinished(local.stepIndex, local.boardHash, resultLabel)
        applyGameFinished(finished)
        viewModelScope.launch { runCatching { sendRoomProtocol(finished) } }
    }

    /**
     * Only one offer may be outstanding, and watchers cannot offer.
     */
    fun requestLocalMultiplayerDraw() {
        val local = _uiState.value.localMultiplayer
        if (!local.gameReady || local.localPlayerDisc == Disc.EMPTY || local.awaitingDrawResponse) return
        updateLocal { it.copy(awaitingDrawResponse = true, statusText = AppText.string(R.string.local_draw_offer_sent_status)) }
        viewModelScope.launch {
            runCatching { sendRoomProtocol(RoomProtocolMessage.DrawOffer(local.seatId.orEmpty())) }
                .onFailure {
                    updateLocal { state -> state.copy(awaitingDrawResponse = false) }
                    handleRoomOperationFailure(AppText.string(R.string.local_draw_request_failed), it)
                }
        }
    }

    /**
     * The answer to the other player's draw offer.
     */
    fun answerLocalMultiplayerDraw(accepted: Boolean) {
        // The pending offer is cleared before the answer is sent, so the dialog closes even when
        // sending fails.
        val local = _uiState.value.localMultiplayer
        val offerSeatId = local.pendingDrawOfferSeatId ?: return
        updateLocal { it.copy(pendingDrawOfferSeatId = null, pendingDrawOfferDisplayName = null) }
        viewModelScope.launch {
            runCatching { sendRoomProtocol(RoomProtocolMessage.DrawResponse(local.seatId.orEmpty(), offerSeatId, accepted)) }
                .onSuccess {
                    // When the owner accepts, it ends the match itself; a guest's acceptance
                    // reaches the owner as a DrawResponse.
                    if (accepted && isRoomOwner(local)) finishByHost(AppText.string(R.string.result_draw))
                    if (!accepted) _uiState.update { it.withFeedback(speech = AppText.string(R.string.local_draw_declined_self)) }
                }
                .onFailure { handleRoomOperationFailure(AppText.string(if (accepted) R.string.local_draw_accept_failed else R.string.local_draw_reject_failed), it) }
        }
    }

    /**
     * The result names the opponent's side as the winner. The owner ends the match directly, and a
     * guest asks the owner with a SurrenderRequest.
     */
    fun surrenderLocalMultiplayerGame() {
        val local = _uiState.value.localMultiplayer
        if (!local.gameReady || local.localPlayerDisc == Disc.EMPTY) return
        val rules = GameRuleRegistry.from(local.gameId)
        val label = AppText.string(R.string.fmt_side_win, rules.sideLabel(rules.opponentOf(local.localPlayerDisc)))
        _uiState.update { it.withFeedback(speech = AppText.string(R.string.local_surrender_self), sound = SoundEffect.SURRENDER) }
        if (isRoomOwner(local)) {
            finishByHost(label)
            return
        }
        viewModelScope.launch {
            runCatching { sendRoomProtocol(RoomProtocolMessage.SurrenderRequest(local.seatId.orEmpty(), label)) }
                .onFailure { handleRoomOperationFailure(AppText.string(R.string.local_surrender_failed), it) }
        }
    }

    fun openLocalMultiplayerGame() = navigate(AppRoute.LOCAL_MULTIPLAYER_GAME)

    fun openLocalMultiplayerMore() = navigate(AppRoute.LOCAL_MULTIPLAYER_MORE, SoundEffect.MORE_ACTIONS)

    fun openLocalMultiplayerHistory() = navigate(AppRoute.LOCAL_MULTIPLAYER_HISTORY)

    fun openLocalMultiplayerReview() = navigate(AppRoute.LOCAL_MULTIPLAYER_REVIEW, SoundEffect.REVIEW_OPEN)

    /**
     * The result dialog closes before the full result page opens, so it does not show over that
     * page.
     */
    fun openLocalMultiplayerResult() {
        updateLocal { it.copy(showResultDialog = false) }
        navigate(AppRoute.LOCAL_MULTIPLAYER_RESULT, SoundEffect.RESULT_OPEN)
    }

    fun dismissLocalResultDialog() = updateLocal { it.copy(showResultDialog = false) }

    /**
     * Back from a match page: to the board while the match goes on, from the board to the room.
     */
    fun backToLocalMultiplayer() {
        // From the more, history, review or result page during a match, back goes to the board;
        // from the board, or after the match, it goes to the room page.
        val toGame = _uiState.value.route != AppRoute.LOCAL_MULTIPLAYER_GAME && _uiState.value.localMultiplayer.gameReady
        navigate(if (toGame) AppRoute.LOCAL_MULTIPLAYER_GAME else AppRoute.LOCAL_MULTIPLAYER)
    }

    /**
     * Marks the recovery as syncing and plays its sound before the request leaves.
     */
    fun requestRecoverySnapshot() {
        val local = _uiState.value.localMultiplayer
        if (local.roomId == null) return
        _uiState.update {
            it.copy(localMultiplayer = it.localMultiplayer.copy(recoveryStatus = AppText.string(R.string.status_syncing)))
                .withFeedback(sound = SoundEffect.REQUEST_SYNC)
        }
        viewModelScope.launch { requestRecoverySnapshot(local) }
    }

    /**
     * A set result label marks the snapshot FINISHED and sends the winner the board gives. The
     * given reason, or else the result label, goes as syncReason.
     */
    internal suspend fun sendCurrentRecoverySnapshot(localState: LocalMultiplayerUiState, syncReason: String? = null) {
        val rules = GameRuleRegistry.from(localState.gameId)
        sendRoomProtocol(
            RoomProtocolMessage.RecoverySnapshot(
                boardHash = localState.boardHash,
                stepIndex = localState.stepIndex,
                currentTurn = localState.currentTurn.name,
                encodedBoard = rules.encodeBoard(localState.board),
                resultState = localState.resultLabel?.let { "FINISHED" },
                winnerDisc = localState.resultLabel?.let { rules.winner(localState.board)?.name },
                positionHistory = localState.positionHistory,
                syncReason = syncReason ?: localState.resultLabel,
            ),
        )
        // The status changes only after the send returns; a failed send throws and leaves it
        // unchanged.
        updateLocal { it.copy(recoveryStatus = AppText.string(R.string.status_sending_snapshot)) }
    }

    /**
     * Replaces the guest's board, turn, step, hash and position history with the owner's, and ends
     * any wait for a commit.
     */
    private fun applyRecoverySnapshot(snapshot: RoomProtocolMessage.RecoverySnapshot) {
        val local = _uiState.value.localMultiplayer
        val rules = GameRuleRegistry.from(local.gameId)
        val board = rules.decodeBoard(snapshot.encodedBoard) ?: return
        val turn = Disc.valueOf(snapshot.currentTurn)
        val finished = snapshot.resultState != null
        // A running match speaks the owner's reason if there is one; a finished match, or one
        // without a reason, speaks the sync-complete text.
        val text = snapshot.syncReason.takeIf { !finished } ?: AppText.string(R.string.status_sync_complete)
        _uiState.update {
            val next = it.localMultiplayer.copy(
                board = board,
                currentTurn = turn,
                score = rules.score(board),
                stepIndex = snapshot.stepIndex,
                boardHash = snapshot.boardHash,
                positionHistory = snapshot.positionHistory,
                awaitingMoveCommit = false,
                selectedCoordinate = null,
                gameReady = !finished,
                resultLabel = if (finished) snapshot.syncReason else null,
                recoveryStatus = AppText.string(R.string.status_sync_complete),
            )
            val withTurn = next.copy(legalMoves = if (finished) emptySet() else legalMovesFor(next, board, turn), currentTurnSeatId = sideSeatId(next, turn))
            // The status line shows the sync reason first, then the finished text, then whose turn
            // it is.
            val status = snapshot.syncReason ?: if (finished) AppText.string(R.string.status_match_finished) else turnText(withTurn)
            it.copy(localMultiplayer = withTurn.copy(statusText = status))
                .withFeedback(speech = text, sound = SoundEffect.SYNC_COMPLETE)
        }
    }

    /**
     * The message is encoded with its "type" discriminator, which becomes the envelope's
     * messageType, and the rest becomes the payload; handleRoomMessage puts it back.
     */
    internal suspend fun sendRoomProtocol(message: RoomProtocolMessage) {
        val encoded = json.encodeToJsonElement(RoomProtocolMessage.serializer(), message) as JsonObject
        val messageType = (encoded["type"] as JsonPrimitive).content
        sendEnvelope(messageType, JsonObject(encoded - "type"))
    }

    // Official rooms: the room server holds the board.

    private fun startAuthoritativeMatch() {
        // Each game has its own start endpoint, and the returned board starts a fresh history.
        val local = _uiState.value.localMultiplayer
        val roomId = local.roomId ?: return
        val request = StartAuthoritativeReversiMatchRequest(local.sessionId.orEmpty(), local.sessionSecret.orEmpty())
        viewModelScope.launch {
            runCatching {
                when (local.gameId) {
                    GameId.REVERSI -> roomSessionService.startAuthoritativeReversiMatch(roomId, request)
                    GameId.GOMOKU -> roomSessionService.startAuthoritativeGomokuMatch(roomId, request)
                    GameId.XIANGQI -> roomSessionService.startAuthoritativeXiangqiMatch(roomId, request)
                }
            }.onSuccess { applyAuthoritativeBoardState(it, resetHistory = true) }
                .onFailure { handleRoomOperationFailure(AppText.string(R.string.status_need_start_match), it) }
        }
    }

    /**
     * Passes the current match id on to the package-level refresh function.
     */
    internal suspend fun refreshAuthoritativeBoardState(roomId: String, expectedGameId: GameId) {
        refreshAuthoritativeBoardState(expectedGameId, this, roomId, _uiState.value.localMultiplayer.matchId)
    }

    /**
     * The room server's board: this phone's side, the turn, the move read off the change, and the
     * result once it is over.
     */
    internal fun applyAuthoritativeBoardState(boardState: AuthoritativeReversiState, resetHistory: Boolean = false) {
        val local = _uiState.value.localMultiplayer
        val snapshot = boardState.snapshot
        val gameId = runCatching { GameId.valueOf(snapshot.gameId) }.getOrDefault(local.gameId)
        val rules = GameRuleRegistry.from(gameId)
        val board = rules.decodeBoard(snapshot.encodedBoard) ?: return
        // The board is fresh when the caller asks for it or the match id changed; the move is then
        // read against the initial board and the move log starts empty.
        val fresh = resetHistory || local.matchId != snapshot.matchId
        val previousBoard = if (fresh) rules.initialBoard() else local.board
        // This phone's side comes from matching its seat to the black or white seat; any other
        // seat watches with EMPTY.
        val mine = when (local.seatId) {
            boardState.blackSeatId -> Disc.BLACK
            boardState.whiteSeatId -> Disc.WHITE
            else -> Disc.EMPTY
        }
        val turn = runCatching { Disc.valueOf(snapshot.currentTurn) }.getOrDefault(Disc.EMPTY)
        // A result state or a winner counts as finished; the turn then becomes EMPTY and no moves
        // are offered.
        val finished = snapshot.resultState != null || boardState.winnerDisc != null
        // A move is looked for only when the step moved forward or the board is fresh, so a
        // repeated state does not announce the same move twice.
        val inferred = if (snapshot.stepIndex > local.stepIndex || fresh) inferAuthoritativeMove(rules, previousBoard, board) else null
        val transition = inferred?.let { found ->
            val mover = board[found.move.to.row][found.move.to.column]?.owner ?: Disc.EMPTY
            val label = GameModules.byId(gameId).latestMoveLabel(found.move.to, found.move.from, found.flippedCount)
            AuthoritativeBoardTransition(
                speechText = AppText.string(R.string.fmt_actor_move_turn, selfPerspectiveActorLabel(gameId, mover, mine, AppText.string(R.string.opponent_label)), label),
                soundEffect = SoundEffect.MOVE,
                hapticEffect = HapticEffect.MOVE,
                lastMoveLabel = AppText.string(R.string.fmt_latest_move_value, rules.sideShortLabel(mover), label),
                lastMoveCoordinate = found.move.to,
            )
        } ?: AuthoritativeBoardTransition(soundEffect = SoundEffect.SYNC_COMPLETE.takeIf { fresh })
        _uiState.update { state ->
            val current = state.localMultiplayer
            // Score comes from the server's counts. The result dialog opens only the first time a
            // result appears, and a recovery status, if one was showing, turns into sync-complete.
            val next = current.copy(
                gameId = gameId,
                matchId = snapshot.matchId,
                board = board,
                currentTurn = if (finished) Disc.EMPTY else turn,
                currentTurnSeatId = boardState.currentTurnSeatId,
                score = ScoreSummary(boardState.blackScore, boardState.whiteScore),
                localPlayerDisc = mine,
                stepIndex = snapshot.stepIndex,
                boardHash = snapshot.boardHash,
                gameReady = !finished,
                authoritativeRuntime = true,
                authoritativeMoveOptions = boardState.legalMoves,
                moveLog = (if (fresh) emptyList() else current.moveLog) +
                    listOfNotNull(transition.lastMoveLabel.takeIf { inferred != null }),
                lastMoveLabel = transition.lastMoveLabel ?: if (fresh) AppText.string(R.string.lit_appviewmodel_008) else current.lastMoveLabel,
                lastMoveCoordinate = transition.lastMoveCoordinate ?: current.lastMoveCoordinate.takeIf { !fresh },
                selectedCoordinate = null,
                resultLabel = if (finished) boardState.resultLabel else null,
                showResultDialog = finished && current.resultLabel == null,
                positionHistory = snapshot.positionHistory,
                recoveryStatus = current.recoveryStatus?.let { AppText.string(R.string.status_sync_complete) },
            ).withRoom(boardState.room)
            // Legal moves are worked out locally for this phone's turn, next to the server's move
            // options.
            val withMoves = next.copy(legalMoves = if (finished) emptySet() else legalMovesFor(next, board, next.currentTurn))
            // A fresh match, or any update while the room page is showing, moves the route to the
            // board.
            state.copy(
                route = if (fresh || state.route == AppRoute.LOCAL_MULTIPLAYER) AppRoute.LOCAL_MULTIPLAYER_GAME else state.route,
                localMultiplayer = withMoves.copy(statusText = if (finished) boardState.resultLabel.orEmpty() else turnText(withMoves)),
            ).withFeedback(
                speech = if (finished) boardState.resultLabel else transition.speechText,
                interrupt = true,
                sound = if (finished) SoundEffect.RESULT_OPEN else transition.soundEffect,
                haptic = transition.hapticEffect,
            )
        }
    }

    /**
     * The move between two boards: the cell that a piece newly holds (and, for Xiangqi, the cell
     * it left); the other changed cells are the flipped ones.
     */
    private fun inferAuthoritativeMove(rules: GameRules, before: List<List<BoardPiece?>>, after: List<List<BoardPiece?>>): InferredAuthoritativeMove? {
        // Every cell whose piece differs between the boards, compared with ==, is listed row by
        // row.
        val changed = after.indices.flatMap { row ->
            after[row].indices.filter { column -> before.getOrNull(row)?.getOrNull(column) != after[row][column] }
                .map { column -> CellCoordinate(row, column) }
        }
        if (changed.isEmpty()) return null
        val emptied = changed.filter { after[it.row][it.column] == null }
        // The first cell that was empty and now holds a piece is where a piece was placed.
        val placed = changed.firstOrNull { before[it.row][it.column] == null && after[it.row][it.column] != null }
        return when {
            // For Xiangqi, the first emptied cell is the origin and the target is another changed
            // cell that now holds the same piece; a capture changes only those two cells, so the
            // flip count is 0.
            rules.id == GameId.XIANGQI -> {
                val from = emptied.firstOrNull() ?: return null
                val piece = before[from.row][from.column]
                val to = changed.firstOrNull { it != from && after[it.row][it.column] == piece } ?: return null
                InferredAuthoritativeMove(GameMove(to, from), 0)
            }
            // For placing games, every other changed cell counts as flipped: a placement that
            // flips three discs changes four cells, giving a count of 3.
            placed != null -> InferredAuthoritativeMove(GameMove(placed), changed.size - 1)
            else -> null
        }
    }

    // endregion
}

/**
 * Adds the feedback events that EvvaLinApp plays; each sequence counter moves on so a repeated
 * value still reads as a new event.
 */
internal fun AppUiState.withFeedback(
    speech: String? = null,
    interrupt: Boolean = false,
    sound: SoundEffect? = null,
    haptic: HapticEffect? = null,
): AppUiState = copy(
    speechMessage = speech ?: speechMessage,
    speechInterrupt = if (speech != null) interrupt else speechInterrupt,
    speechSequence = if (speech != null) speechSequence + 1 else speechSequence,
    soundEffect = sound ?: soundEffect,
    soundSequence = if (sound != null) soundSequence + 1 else soundSequence,
    hapticEffect = haptic ?: hapticEffect,
    hapticSequence = if (haptic != null) hapticSequence + 1 else hapticSequence,
)

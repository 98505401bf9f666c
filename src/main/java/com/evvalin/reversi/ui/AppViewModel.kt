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
import com.evvalin.reversi.game.XiangqiEngine
import com.evvalin.reversi.game.XiangqiRepetitionRules
import com.evvalin.reversi.game.XiangqiRepetitionRules.ForbiddenRepetitionKind
import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.games.GameRules
import com.evvalin.reversi.online.AuthoritativeReversiState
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

/**
 * A delay of 1.5 seconds, expressed in milliseconds, for automatic room reconnects.
 */
private const val AUTO_ROOM_RECONNECT_DELAY_MS = 1_500L

/**
 * The AI waits this long before it answers, so its move reads as a reply.
 */
private const val AI_MOVE_DELAY_MS = 400L

private const val ONLINE_LOBBY_ISSUE = "Online lobby, creating, joining and spectating rooms"
private const val ONLINE_MATCH_ISSUE = "Online match, recovery and official rooms"

/**
 * The app's state holder: navigation, the single-player game against the AI, settings and the
 * game catalog. The services point at OnlineServerConfig unless the system properties
 * evvalin.httpsBaseUrl and evvalin.websocketBaseUrl name other addresses.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    internal val gameStateStorage = GameStateStorage(application)
    private val userPreferencesStorage = UserPreferencesStorage(application)
    private val gameCatalogStorage = GameCatalogStorage(application)
    private val httpsBaseUrl = System.getProperty("evvalin.httpsBaseUrl") ?: OnlineServerConfig.httpsBaseUrl
    private val websocketBaseUrl = System.getProperty("evvalin.websocketBaseUrl") ?: OnlineServerConfig.websocketBaseUrl
    private val gameCatalogService: GameCatalogService = HttpGameCatalogService(httpsBaseUrl = httpsBaseUrl)
    internal val roomSessionService: RoomSessionService = HttpRoomSessionService(
        httpsBaseUrl = httpsBaseUrl,
        websocketBaseUrl = websocketBaseUrl,
    )

    internal var appInForeground: Boolean = false
    internal var realtimeConnected: Boolean = false
    internal var autoRoomReconnectJob: Job? = null
    internal var localMatchPersistenceEnabled: Boolean = false
    private var aiJob: Job? = null
    private var pendingRoomJoinContent: String? = null

    init {
        refreshPermissions()
        viewModelScope.launch {
            applyPreferences(userPreferencesStorage.load())
            _uiState.update { it.copy(hasSavedGame = gameStateStorage.load() != null) }
        }
        viewModelScope.launch { loadGameCatalog() }
        viewModelScope.launch {
            CurrentGameIdFlow(_uiState).distinctUntilChanged().collect(CurrentGameIdCollector(this@AppViewModel))
        }
    }

    // region Start and permissions

    /**
     * Reads the runtime permissions again; the permissions page stays until all are granted.
     */
    fun refreshPermissions() {
        val required = listOf(Manifest.permission.CAMERA)
        val granted = required.all { permission ->
            ContextCompat.checkSelfPermission(getApplication(), permission) == PackageManager.PERMISSION_GRANTED
        }
        _uiState.update { state ->
            state.copy(
                requiredPermissions = required,
                allPermissionsGranted = granted,
                route = if (granted && state.route == AppRoute.PERMISSIONS) AppRoute.HOME else state.route,
            )
        }
    }

    fun onAppForegroundChanged(inForeground: Boolean) {
        appInForeground = inForeground
        if (inForeground) {
            refreshPermissions()
        }
    }

    /**
     * Text from a VIEW or SEND intent that may name a room to join.
     */
    fun handleIncomingRoomContent(content: String) {
        pendingRoomJoinContent = content
    }

    // endregion

    // region Navigation

    private fun navigate(route: AppRoute, sound: SoundEffect? = SoundEffect.BUTTON_CLICK) {
        _uiState.update { it.copy(route = route).withFeedback(sound = sound, haptic = HapticEffect.BUTTON) }
    }

    fun backToHome() {
        viewModelScope.launch {
            val saved = gameStateStorage.load() != null
            _uiState.update { it.copy(hasSavedGame = saved) }
        }
        navigate(AppRoute.HOME)
    }

    fun backToGame() = navigate(AppRoute.GAME)

    fun openGameMore() = navigate(AppRoute.GAME_MORE, SoundEffect.MORE_ACTIONS)

    fun openSingleGamePicker() = navigate(AppRoute.GAME_PICK_SINGLE)

    fun openLocalGamePicker() = navigate(AppRoute.GAME_PICK_LOCAL)

    fun backFromGamePicker() {
        _uiState.update { it.copy(pendingSinglePlayerGameId = null) }
        navigate(AppRoute.HOME)
    }

    fun selectGame(gameId: GameId) {
        _uiState.update { it.copy(currentGameId = gameId) }
    }

    fun openSettings() = navigate(AppRoute.SETTINGS)

    fun backFromSettings() = navigate(AppRoute.HOME)

    fun openBoardSettings() = navigate(AppRoute.SETTINGS_BOARD)

    fun openSpeechSettings() = navigate(AppRoute.SETTINGS_SPEECH)

    fun backToSettingsMenu() = navigate(AppRoute.SETTINGS)

    fun openReviewFromGame() {
        _uiState.update { it.copy(reviewReturnRoute = it.route) }
        navigate(AppRoute.REVIEW, SoundEffect.REVIEW_OPEN)
    }

    fun openReviewFromHome() {
        viewModelScope.launch {
            val current = _uiState.value.game
            val game = if (current.moveHistory.isEmpty()) gameStateStorage.load() ?: current else current
            _uiState.update { it.copy(game = game, reviewReturnRoute = AppRoute.HOME) }
            navigate(AppRoute.REVIEW, SoundEffect.REVIEW_OPEN)
        }
    }

    fun backFromReview() = navigate(_uiState.value.reviewReturnRoute)

    // endregion

    // region Single player

    fun startSelectedSingleGame(gameId: GameId) {
        _uiState.update { it.copy(pendingSinglePlayerGameId = gameId, currentGameId = gameId) }
    }

    fun dismissSinglePlayerDifficultyPicker() {
        _uiState.update { it.copy(pendingSinglePlayerGameId = null) }
    }

    fun confirmSinglePlayerDifficulty(difficulty: AiDifficulty) {
        val gameId = _uiState.value.pendingSinglePlayerGameId ?: return
        _uiState.update { it.copy(pendingSinglePlayerGameId = null) }
        startNewGame(gameId, difficulty)
    }

    /**
     * Starts the current game again at the same difficulty.
     */
    fun startGame() {
        val game = _uiState.value.game
        startNewGame(game.gameId, game.aiDifficulty)
    }

    private fun startNewGame(gameId: GameId, difficulty: AiDifficulty) {
        aiJob?.cancel()
        val rules = GameRuleRegistry.from(gameId)
        val board = rules.initialBoard()
        // The player takes the side that moves first.
        val playerDisc = rules.firstTurn
        val announcement = AppText.string(R.string.fmt_match_started, rules.title, rules.sideLabel(playerDisc))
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
        saveGame(game)
    }

    fun continueSavedGame() {
        viewModelScope.launch {
            val saved = gameStateStorage.load() ?: run {
                _uiState.update { it.copy(hasSavedGame = false) }
                return@launch
            }
            val rules = GameRuleRegistry.from(saved.gameId)
            val game = saved.copy(positionHistory = positionHistoryEntry(saved.gameId, saved.board, saved.currentTurn))
            _uiState.update {
                it.copy(game = game, currentGameId = game.gameId, route = AppRoute.GAME)
                    .withFeedback(speech = game.announcement, interrupt = true, sound = SoundEffect.GAME_START)
            }
            if (!game.gameEnded && game.currentTurn == game.aiDisc && rules.legalMoves(game.board, game.aiDisc).isNotEmpty()) {
                scheduleAiMove()
            }
        }
    }

    fun onPlayerMove(cell: CellCoordinate) {
        val state = _uiState.value.game
        if (state.gameEnded || state.aiThinking || state.currentTurn != state.playerDisc) {
            refuseMove(AppText.string(R.string.status_not_your_turn))
            return
        }
        val rules = GameRuleRegistry.from(state.gameId)
        val tap = rules.onCellTapped(state.board, state.playerDisc, cell, state.selectedCoordinate)
        val move = tap.committedMove
        if (move == null) {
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
        val result = rules.applyMove(state.board, mover, move)
        if (result == null) {
            if (mover == state.playerDisc) refuseMove(AppText.string(R.string.fmt_invalid_coordinate, move.to.label))
            return false
        }
        val repetition = repeatedPositionKind(state.gameId, state.positionHistory, result.board, result.nextTurn)
        if (repetition != null && mover == state.playerDisc) {
            refuseMove(AppText.string(R.string.xiangqi_forbidden_repetition))
            return false
        }
        val module = GameModules.byId(state.gameId)
        val moveLabel = module.latestMoveLabel(move.to, move.from, result.flippedCount)
        val actor = selfPerspectiveActorLabel(state.gameId, mover, state.playerDisc, aiParticipantDisplayName(state.aiParticipantIndex))
        val nextTurn = result.nextTurn
        val ended = result.gameEnded
        val resultLabel = if (ended) resultLabelFor(rules, rules.winner(result.board), state) else null
        val announcement = when {
            ended -> resultLabel!!
            result.skippedTurn -> AppText.string(
                R.string.fmt_actor_skip_turn,
                selfPerspectiveActorLabel(state.gameId, rules.opponentOf(nextTurn), state.playerDisc, aiParticipantDisplayName(state.aiParticipantIndex)),
                actor,
            )
            else -> AppText.string(R.string.fmt_actor_move_turn, actor, moveLabel)
        }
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
        saveGame(game)
        if (!ended && nextTurn == game.aiDisc) {
            scheduleAiMove()
        }
        return true
    }

    private fun resultLabelFor(rules: GameRules, winner: Disc?, state: GameUiState): String = when (winner) {
        null -> AppText.string(R.string.result_draw)
        else -> AppText.string(R.string.fmt_side_win, rules.sideLabel(winner))
    }

    private fun scheduleAiMove() {
        aiJob?.cancel()
        _uiState.update { it.copy(game = it.game.copy(aiThinking = true)) }
        aiJob = viewModelScope.launch {
            delay(AI_MOVE_DELAY_MS)
            val state = _uiState.value.game
            val rules = GameRuleRegistry.from(state.gameId)
            val move = withContext(Dispatchers.Default) { aiMove(state, rules) }
            if (move == null || !playMove(state, rules, state.aiDisc, move)) {
                // The AI has no move it may play: the game ends as it stands.
                finishGame(state, rules, rules.winner(state.board), SoundEffect.DRAW)
            }
        }
    }

    private fun finishGame(state: GameUiState, rules: GameRules, winner: Disc?, sound: SoundEffect) {
        aiJob?.cancel()
        val label = resultLabelFor(rules, winner, state)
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
        _uiState.update { it.copy(game = game).withFeedback(speech = label, interrupt = true, sound = sound, haptic = HapticEffect.ALERT) }
        saveGame(game)
    }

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
        val score = if (state.gameId == GameId.XIANGQI) XiangqiEngine.score(state.board) else rules.score(state.board)
        val aiScore = if (state.aiDisc == Disc.BLACK) score.black else score.white
        val playerScore = if (state.playerDisc == Disc.BLACK) score.black else score.white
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
        return XiangqiRepetitionRules.forbiddenRepetitionKind(positionHistory, board, nextTurn)
    }

    private fun positionHistoryEntry(gameId: GameId, board: List<List<BoardPiece?>>, turn: Disc): List<String> =
        if (gameId == GameId.XIANGQI) listOf(XiangqiRepetitionRules.positionKey(board, turn)) else emptyList()

    /**
     * Saved after every move; a finished game is cleared.
     */
    private fun saveGame(game: GameUiState) {
        viewModelScope.launch {
            if (game.gameEnded) gameStateStorage.clearSavedGame() else gameStateStorage.save(game)
            _uiState.update { it.copy(hasSavedGame = !game.gameEnded) }
        }
    }

    // endregion

    // region Settings

    private fun applyPreferences(preferences: UserPreferences) {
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

    private fun updatePreferences(change: (SettingsUiState) -> SettingsUiState) {
        _uiState.update { it.copy(preferences = change(it.preferences)).withFeedback(haptic = HapticEffect.BUTTON) }
        val settings = _uiState.value.preferences
        viewModelScope.launch {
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

    fun updateSpeechEngine(engine: String) = updatePreferences { it.copy(speechEnginePackageName = engine, speechVoiceName = "") }

    fun updateSpeechVoice(voice: String) = updatePreferences { it.copy(speechVoiceName = voice) }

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
        val normalized = normalizedParticipantDisplayNameOrNull(nickname)
        if (normalized == null) {
            val error = AppText.string(R.string.settings_nickname_empty)
            _uiState.update {
                it.copy(nicknameDialogError = error)
                    .withFeedback(speech = error, interrupt = true, sound = SoundEffect.INVALID_MOVE, haptic = HapticEffect.FAILURE)
            }
            return
        }
        _uiState.update { it.copy(showNicknameDialog = false, nicknameDialogError = null, nicknameDialogReason = null) }
        updatePreferences { it.copy(playerNickname = normalized) }
    }

    fun dismissNicknameDialog() {
        _uiState.update { it.copy(showNicknameDialog = false, nicknameDialogError = null, nicknameDialogReason = null) }
    }

    // endregion

    // region Catalog

    private suspend fun loadGameCatalog() {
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
        val manifest = gameCatalogStorage.loadGameManifest(gameId.name) ?: return
        applyGameManifest(gameId, GameCatalogResolver.resolve(manifest))
    }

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

    internal fun clearGameManifestError(gameId: GameId) {
        if (_uiState.value.currentGameId == gameId) {
            _uiState.update { it.copy(gameManifestError = null) }
        }
    }

    private fun applyGameManifest(gameId: GameId, resolved: com.evvalin.reversi.catalog.AvailableGameUi?) {
        if (resolved == null || resolved.gameId != gameId) return
        _uiState.update { state ->
            state.copy(availableGames = state.availableGames.map { if (it.gameId == gameId) resolved else it })
        }
    }

    private fun userMessageOf(cause: Throwable): String =
        (cause as? com.evvalin.reversi.online.RoomServiceHttpException)?.userMessage
            ?: cause.message
            ?: AppText.string(R.string.online_error_service_unavailable)

    // endregion

    // region Online rooms (issues still open)

    fun startSelectedLocalGame(gameId: GameId) {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    fun backToLocalMultiplayer() {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    fun stopRoomSession() {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    fun joinRecentRoom(roomCode: String) {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    fun removeRecentRoomFromHistory(roomCode: String) {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    fun clearRecentRoomsHistory() {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    fun dismissRoomJoinChoiceDialog() {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    internal fun handleRoomOperationFailure(message: String, cause: Throwable) {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    internal fun isRoomOwner(localState: LocalMultiplayerUiState): Boolean {
        TODO(ONLINE_LOBBY_ISSUE)
    }

    internal fun shouldAttemptRoomAutoReconnect(localState: LocalMultiplayerUiState): Boolean {
        TODO(ONLINE_MATCH_ISSUE)
    }

    internal suspend fun performReconnectRoomSession(manual: Boolean, automatic: Boolean) {
        TODO(ONLINE_MATCH_ISSUE)
    }

    internal fun shouldPersistLocalMatch(state: LocalMultiplayerUiState): Boolean {
        TODO(ONLINE_MATCH_ISSUE)
    }

    internal suspend fun sendCurrentRecoverySnapshot(localState: LocalMultiplayerUiState) {
        TODO(ONLINE_MATCH_ISSUE)
    }

    internal suspend fun sendRoomProtocol(message: RoomProtocolMessage) {
        TODO(ONLINE_MATCH_ISSUE)
    }

    internal suspend fun refreshAuthoritativeBoardState(roomId: String, expectedGameId: GameId) {
        TODO(ONLINE_MATCH_ISSUE)
    }

    internal fun applyAuthoritativeBoardState(boardState: AuthoritativeReversiState, resetHistory: Boolean = false) {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun onLocalMultiplayerMove(move: CellCoordinate) {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun startNextLocalMatch() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun requestLocalMultiplayerDraw() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun surrenderLocalMultiplayerGame() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun openLocalMultiplayerMore() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun openLocalMultiplayerReview() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun openLocalMultiplayerResult() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun dismissLocalResultDialog() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun requestRecoverySnapshot() {
        TODO(ONLINE_MATCH_ISSUE)
    }

    fun recoverLocalMultiplayerSession() {
        TODO(ONLINE_MATCH_ISSUE)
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

/*
 * Holds one immutable snapshot of the local multiplayer screen: lobby room lists and filters, the
 * joined room and its seats, session credentials, and the board position with its turn, score and
 * legal moves. A default instance takes its game setup from whatever GameModules.current() returns
 * when it is built, because gameId, requiredPlayerCount, board, score and boardHash all read from
 * it. Being a data class with only val fields, it is changed by making a copy with new values
 * rather than by mutating fields.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.ScoreSummary
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.online.RoomActionSummary
import com.evvalin.reversi.online.RoomStage
import com.evvalin.reversi.online.RoomVisibility
import com.evvalin.reversi.online.SeatSummary

/**
 * Kotlin evaluates each default expression on every construction that leaves that parameter out,
 * so the AppText strings and GameRuleRegistry lookups run at that moment. copy() passes every
 * current value through, so copying never re-reads the module or re-resolves the text. board,
 * score and boardHash each call initialBoard() separately, so they match only if initialBoard()
 * yields the same position on each call. The nullable room and session fields stay null until a
 * copy sets them. After a module switch, gameId, board, score and boardHash must be supplied
 * together, since a copy keeps the old values.
 */
data class LocalMultiplayerUiState(
    val statusText: String = AppText.string(R.string.lit_appviewmodel_005),
    val sessionPhaseLabel: String = AppText.string(R.string.lit_appviewmodel_006),
    val roomExitRoute: AppRoute = AppRoute.LOCAL_MULTIPLAYER,
    val pendingEntryMode: String? = null,
    val entryDispatchId: Int = 0,
    val publicRooms: List<PublicRoomUi> = emptyList(),
    val recentRooms: List<RecentRoomUi> = emptyList(),
    val refreshingPublicRooms: Boolean = false,
    val publicRoomFilter: PublicRoomFilter = PublicRoomFilter.ALL,
    val selectedPublicRoomId: String? = null,
    val publicRoomVisibleCount: Int = PUBLIC_ROOM_INITIAL_VISIBLE_COUNT,
    val connectedEndpointName: String? = null,
    val roomId: String? = null,
    val roomCode: String? = null,
    val roomName: String? = null,
    val joinUrl: String? = null,
    val roomStatus: String? = null,
    val roomStage: RoomStage? = null,
    val matchId: String? = null,
    val roomVisibility: RoomVisibility = RoomVisibility.PRIVATE,
    val allowSpectators: Boolean = true,
    val isOfficial: Boolean = false,
    val seatId: String? = null,
    val sessionId: String? = null,
    val sessionSecret: String? = null,
    val resumeToken: String? = null,
    val pendingApprovalSeatId: String? = null,
    val pendingApprovalDisplayName: String? = null,
    val authDigits: String? = null,
    val connectedPlayerCount: Int = 0,
    val spectatorCount: Int = 0,
    val spectatorDisplayNames: List<String> = emptyList(),
    val requiredPlayerCount: Int = GameModules.current().onlineRoomConfig.defaultRequiredPlayers,
    val seats: List<SeatSummary> = emptyList(),
    val latestPayloadText: String? = null,
    val lastProtocolMessage: String? = null,
    val moveLog: List<String> = emptyList(),
    val gameId: GameId = GameModules.current().id,
    val board: List<List<BoardPiece?>> = GameRuleRegistry.from(GameModules.current().id).initialBoard(),
    val currentTurn: Disc = Disc.EMPTY,
    val currentTurnSeatId: String? = null,
    val score: ScoreSummary = GameRuleRegistry.from(GameModules.current().id).score(GameRuleRegistry.from(GameModules.current().id).initialBoard()),
    val legalMoves: Set<CellCoordinate> = emptySet(),
    val gameReady: Boolean = false,
    val authoritativeRuntime: Boolean = false,
    val playerRole: LocalPlayerRole = LocalPlayerRole.NONE,
    val playerRoleLabel: String = AppText.string(R.string.lit_appviewmodel_007),
    val localPlayerDisc: Disc = Disc.EMPTY,
    val lastMoveLabel: String = AppText.string(R.string.lit_appviewmodel_008),
    val stepIndex: Int = 0,
    val boardHash: String = GameRuleRegistry.from(GameModules.current().id).boardHash(GameRuleRegistry.from(GameModules.current().id).initialBoard()),
    val resultLabel: String? = null,
    val showResultDialog: Boolean = false,
    val recoveryStatus: String? = null,
    val awaitingMoveCommit: Boolean = false,
    val awaitingDrawResponse: Boolean = false,
    val pendingDrawOfferSeatId: String? = null,
    val pendingDrawOfferDisplayName: String? = null,
    val authoritativeMoveOptions: List<String> = emptyList(),
    val availableActions: List<RoomActionSummary> = emptyList(),
    val lastMoveCoordinate: CellCoordinate? = null,
    val selectedCoordinate: CellCoordinate? = null,
    val positionHistory: List<String> = emptyList(),
    val legalMoveFocusIndex: Int = 0
)

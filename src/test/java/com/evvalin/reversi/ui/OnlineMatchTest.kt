/*
 * End-to-end tests of online rooms. The app on screen plays against a second AppViewModel in the
 * same process, and both talk to StandInServer. roomOfTwo builds an owner-run room with join
 * approval and ready checks. officialRoomOfTwo uses the server's official room, where neither
 * approval nor readying comes first. OnlineMatchTest covers turns, surrender, a following match,
 * leaving, reconnection and draws. OnlineResumeTest closes the activity mid-match and resumes from
 * the saved match after a relaunch.
 */
package com.evvalin.reversi.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evvalin.reversi.MainActivity
import com.evvalin.reversi.R
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRuleRegistry
import com.evvalin.reversi.online.ParticipantStatus
import com.evvalin.reversi.online.RoomStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Taps a cell of the online board on screen, found by its touch description. */
fun ComposeTestRule.tapOnlineCell(phone: AppViewModel, cell: CellCoordinate) {
    // The description is built from the room's own board, selection and legal moves. It must equal
    // the one on screen exactly, or no node is found.
    val local = phone.local
    val description = GameRuleRegistry.from(local.gameId)
        .touchDescription(local.board, cell, local.currentTurn, local.selectedCoordinate, local.legalMoves)
    onNodeWithContentDescription(description).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** The phone on screen (host) owns a room of the game that a second phone has joined; a match runs. */
fun ComposeTestRule.roomOfTwo(host: AppViewModel, gameId: GameId): AppViewModel {
    val compose = this
    run {
        compose.openHome()
        host.confirmNickname("房主")
        host.startSelectedLocalGame(gameId)
        // A connected endpoint and the stored nickname must both be in place before the room is
        // opened.
        compose.waitFor { host.local.connectedEndpointName != null && host.uiState.value.preferences.playerNickname == "房主" }
        compose.click(text(R.string.evvalin_fixed_091))
        // The room exists once it has a code. The host's socket must be up so it receives the join
        // request.
        compose.waitFor { host.local.roomCode != null && host.realtimeConnected }
        val guest = compose.otherPhone("客人", gameId)
        guest.onAppForegroundChanged(true)
        guest.joinRoomByInput(host.local.roomCode!!, spectate = false)
        // The join stays pending until the host answers, and the guest's socket must be up to
        // receive the answer.
        compose.waitFor { host.local.pendingApprovalSeatId != null && guest.realtimeConnected }
        // The stores stand for the phone on screen: the other phone keeps its match to itself.
        guest.localMatchPersistenceEnabled = false
        // After approval both seats are READY as participants, but starting also needs each side's
        // readyToStart. The guest readies first, and the host waits to see that before readying
        // itself.
        host.answerJoinRequest(true)
        compose.waitFor { guest.local.seats.count { it.participantStatus == ParticipantStatus.READY } == 2 }
        guest.toggleReady()
        compose.waitFor { host.local.seats.any { it.readyToStart } }
        host.toggleReady()
        // The start action is clicked only after the room has reached PREPARING.
        compose.waitFor { host.local.roomStage == com.evvalin.reversi.online.RoomStage.PREPARING }
        compose.click(text(R.string.room_action_start_match))
        // The guest's route must also switch to the game screen, which shows the start reached the
        // other phone.
        compose.waitFor { guest.local.gameReady && guest.uiState.value.route == AppRoute.LOCAL_MULTIPLAYER_GAME }
        return guest
    }
}

/** The phone on screen enters the official room of the game, a second phone sits too, and the match starts. */
fun ComposeTestRule.officialRoomOfTwo(phone: AppViewModel, gameId: GameId): AppViewModel {
    openHome()
    phone.confirmNickname("甲")
    phone.startSelectedLocalGame(gameId)
    // The official room comes from the public room list, so this wait covers both the list fetch
    // and the stored nickname.
    waitFor { phone.local.publicRooms.any { it.isOfficial } && phone.uiState.value.preferences.playerNickname == "甲" }
    val official = phone.local.publicRooms.first { it.isOfficial }
    click(text(R.string.public_room_action_enter_official))
    waitFor { phone.local.roomId == official.roomId && phone.realtimeConnected }
    val other = otherPhone("乙", gameId)
    other.joinRoomByInput(official.roomCode, spectate = false)
    // No EMPTY seat left means the other phone is seated.
    waitFor { other.realtimeConnected && phone.local.seats.none { it.participantStatus == ParticipantStatus.EMPTY } }
    // The stores stand for the phone on screen: the other phone keeps its match to itself.
    other.localMatchPersistenceEnabled = false
    click(text(R.string.room_action_start_match))
    waitFor { phone.local.gameReady && other.local.gameReady }
    return other
}

@RunWith(RobolectricTestRunner::class)
class OnlineMatchTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun roomOfTwo(gameId: GameId): Pair<AppViewModel, AppViewModel> {
        // This is the view model of the activity the compose rule launched, that is, the phone on
        // screen.
        val host = compose.viewModel
        return host to compose.roomOfTwo(host, gameId)
    }

    @Test
    fun eachSideCommitsAMoveThroughTheOwnerThenASurrenderEndsTheMatchForBoth() {
        val (host, guest) = roomOfTwo(GameId.REVERSI)
        // The owner plays BLACK and the guest plays WHITE.
        assertEquals(Disc.BLACK, host.local.localPlayerDisc)
        assertEquals(Disc.WHITE, guest.local.localPlayerDisc)

        // (2,3) is a legal opening move for BLACK. The guest reaching stepIndex 1 shows the move
        // was committed.
        compose.tapOnlineCell(host, CellCoordinate(2, 3))
        compose.waitFor { guest.local.stepIndex == 1 }
        // Out of turn: the owner refuses the host's second tap.
        compose.tapOnlineCell(host, CellCoordinate(2, 2))
        // The refused tap leaves the host at stepIndex 1.
        assertEquals(1, host.local.stepIndex)
        // Only the host's activity is on screen, so the guest moves through its view model.
        guest.onLocalMultiplayerMove(CellCoordinate(2, 2))
        // awaitingMoveCommit going false shows the guest's move is no longer waiting on the owner.
        compose.waitFor { host.local.stepIndex == 2 && guest.local.stepIndex == 2 && !guest.local.awaitingMoveCommit }
        assertEquals(host.local.boardHash, guest.local.boardHash)
        assertEquals(Disc.BLACK, guest.local.currentTurn)

        // The guest, WHITE, surrenders, so both phones must report a win for BLACK.
        guest.surrenderLocalMultiplayerGame()
        compose.waitFor { !host.local.gameReady && !guest.local.gameReady }
        val blackWins = text(R.string.fmt_side_win, GameRuleRegistry.from(GameId.REVERSI).sideLabel(Disc.BLACK))
        assertEquals(blackWins, host.local.resultLabel)
        assertEquals(blackWins, guest.local.resultLabel)
        compose.waitFor { host.local.roomStage == RoomStage.FINISHED && guest.local.roomStage == RoomStage.FINISHED }
        assertEquals(listOf(blackWins, blackWins), listOf(host.local.statusText, guest.local.statusText))

        compose.click(text(R.string.room_action_view_result), inDialog = true)
        compose.click(text(R.string.evvalin_fixed_118))
        // The next match must start at step 0 with the guest now on BLACK, so sides swap between
        // matches.
        compose.waitFor { guest.local.gameReady && guest.local.stepIndex == 0 }
        assertEquals(Disc.BLACK, guest.local.localPlayerDisc)

        guest.stopRoomSession()
        // After leaving, the guest has no room, and exactly one seat on the host's side is EMPTY.
        compose.waitFor { guest.local.roomId == null && host.local.seats.count { it.participantStatus == ParticipantStatus.EMPTY } == 1 }
    }

    @Test
    fun aDrawOfferAcceptedEndsTheMatchAndADroppedSocketReconnectsToTheSameBoard() {
        val (host, guest) = roomOfTwo(GameId.GOMOKU)
        compose.tapOnlineCell(host, CellCoordinate(7, 7))
        compose.waitFor { guest.local.stepIndex == 1 }

        // The session is recorded before the drop. A reconnect must bring a new session but the
        // same board.
        val session = guest.local.sessionId!!
        server.server.dropConnections(session)
        // Thirty seconds are allowed because reconnecting and syncing can outlast the default
        // wait.
        compose.waitFor(30) { guest.realtimeConnected && guest.local.sessionId != session && guest.local.recoveryStatus == text(R.string.status_sync_complete) }
        assertEquals(host.local.boardHash, guest.local.boardHash)
        assertNotEquals(session, guest.local.sessionId)
        // After the host's first move it is the guest's turn, and the restored status says so.
        assertEquals(text(R.string.speech_preview_turn_you), guest.local.statusText)

        // The guest offers a draw, the host accepts it in the on-screen dialog, and both phones
        // record a draw.
        guest.requestLocalMultiplayerDraw()
        compose.waitFor { host.local.pendingDrawOfferSeatId != null }
        compose.click(text(R.string.draw_offer_accept), inDialog = true)
        compose.waitFor { guest.local.resultLabel == text(R.string.result_draw) && host.local.resultLabel == text(R.string.result_draw) }
    }

    @Test
    fun anOfficialRoomsMatchRunsThroughTheServer() {
        val red = compose.viewModel
        val black = compose.officialRoomOfTwo(red, GameId.XIANGQI)
        // The phone on screen sat first, so it plays WHITE and moves first.
        assertEquals(Disc.WHITE, red.local.localPlayerDisc)
        // Red's cannon: select it, then move it; the server judges and both phones follow.
        compose.tapOnlineCell(red, CellCoordinate(7, 1))
        compose.tapOnlineCell(red, CellCoordinate(7, 4))
        compose.waitFor { black.local.stepIndex == 1 && red.local.stepIndex == 1 }
        assertEquals(red.local.boardHash, black.local.boardHash)
        assertEquals(Disc.BLACK, black.local.currentTurn)
        // The move log holds exactly one entry, the label of the move just made.
        assertEquals(listOf(black.local.lastMoveLabel), black.local.moveLog)
    }
}

@RunWith(RobolectricTestRunner::class)
class OnlineResumeTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /** Launches the app again and takes home's offer to go back to the saved room. */
    private fun relaunchAndResume(): AppViewModel {
        val (_, again) = launchApp()
        compose.openHome()
        // Home offers the resume only once it has found the saved match.
        compose.waitFor { again.uiState.value.hasSavedLocalMatch }
        compose.click(text(R.string.local_lobby_resume_recent_room))
        return again
    }

    @Test
    fun theMatchIsResumedAfterARelaunchAndPlayGoesOn() {
        val (first, host) = launchApp()
        val guest = compose.roomOfTwo(host, GameId.REVERSI)
        compose.tapOnlineCell(host, CellCoordinate(2, 3))
        compose.waitFor { guest.local.stepIndex == 1 }
        // The board hash is kept from before the close, to compare with the resumed state.
        val board = host.local.boardHash
        first.close()

        val again = relaunchAndResume()
        compose.waitFor { again.realtimeConnected && again.uiState.value.route == AppRoute.LOCAL_MULTIPLAYER_GAME }
        // The resumed board must equal the board from before the close. Play then goes on with the
        // guest's move, and both phones reach step 2.
        assertEquals(board, again.local.boardHash)
        guest.onLocalMultiplayerMove(CellCoordinate(2, 2))
        compose.waitFor { again.local.stepIndex == 2 && guest.local.stepIndex == 2 }
    }

    @Test
    fun anOfficialRoomsMatchIsRunByTheServerAgainAfterARelaunch() {
        val (first, phone) = launchApp()
        val other = compose.officialRoomOfTwo(phone, GameId.GOMOKU)
        // The phone on screen is left to move when it is closed.
        if (phone.local.currentTurn == phone.local.localPlayerDisc) compose.tapOnlineCell(phone, CellCoordinate(7, 7))
        compose.waitFor { other.local.currentTurn == other.local.localPlayerDisc }
        other.onLocalMultiplayerMove(CellCoordinate(6, 6))
        compose.waitFor { phone.local.currentTurn == phone.local.localPlayerDisc }
        // This is the step at the close. After the resume, one move by the relaunched phone must
        // bring both phones to step plus one.
        val step = phone.local.stepIndex
        first.close()

        val again = relaunchAndResume()
        compose.waitFor { again.realtimeConnected && again.local.recoveryStatus == text(R.string.status_sync_complete) }
        // The relaunched phone moves only once sync is complete, and the other phone must see the
        // same step and board.
        compose.tapOnlineCell(again, CellCoordinate(5, 5))
        compose.waitFor { other.local.stepIndex == step + 1 && again.local.stepIndex == step + 1 }
        assertEquals(again.local.boardHash, other.local.boardHash)
    }
}

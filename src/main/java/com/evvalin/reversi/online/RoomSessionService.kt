/*
 * Contract for the room backend, with every call a suspend function. It covers server health,
 * public room listing, room lookup, creating rooms, joining or spectating by room code or ticket,
 * reconnecting, and leaving or closing a room. It also covers seat kicks, ready state and
 * spectator policy, which each return the updated room summary. connectRealtime opens a live
 * channel whose events arrive through onEvent, and sendEnvelope and disconnect take no room
 * arguments. Separate start, get-state and submit-move calls exist for Reversi, Gomoku and Xiangqi
 * matches whose state the server decides.
 */
package com.evvalin.reversi.online

import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

interface RoomSessionService {
    suspend fun checkServerHealth()

    suspend fun listPublicRooms(gameId: String): List<PublicRoomSummary>

    suspend fun getRoom(roomId: String): RoomSummary

    suspend fun createRoom(
        request: CreateRoomRequest
    ): CreateRoomResponse

    suspend fun joinByRoomCode(
        request: JoinRoomByRoomCodeRequest
    ): JoinRoomResponse

    suspend fun spectateByRoomCode(
        request: SpectateRoomByRoomCodeRequest
    ): SpectateRoomResponse

    suspend fun joinByTicket(
        roomId: String,
        request: JoinRoomByTicketRequest
    ): JoinRoomResponse

    suspend fun spectateByTicket(
        roomId: String,
        request: SpectateRoomByTicketRequest
    ): SpectateRoomResponse

    suspend fun reconnect(
        roomId: String,
        request: ReconnectRequest
    ): ReconnectResponse

    suspend fun leaveRoom(
        roomId: String,
        request: LeaveRoomRequest
    )

    suspend fun closeRoom(
        roomId: String,
        request: CloseRoomRequest
    )

    suspend fun kickSeat(
        roomId: String,
        request: KickSeatRequest
    ): RoomSummary

    suspend fun updateReadyState(
        roomId: String,
        request: UpdateReadyStateRequest
    ): RoomSummary

    suspend fun updateSpectatorPolicy(
        roomId: String,
        request: UpdateSpectatorPolicyRequest
    ): RoomSummary

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    /**
     * Every connection outcome, including envelopes, closes and errors, is delivered through
     * onEvent, not as a return value.
     */
    suspend fun connectRealtime(
        roomId: String,
        sessionId: String,
        sessionSecret: String,
        onEvent: (RoomRealtimeEvent) -> Unit
    )

    /**
     * No room or session is passed here, so the destination must come from state held by the
     * implementation.
     */
    suspend fun sendEnvelope(
        envelope: RealtimeEnvelope
    )

    suspend fun startAuthoritativeReversiMatch(
        roomId: String,
        request: StartAuthoritativeReversiMatchRequest
    ): AuthoritativeReversiState

    suspend fun getAuthoritativeReversiState(
        roomId: String
    ): AuthoritativeReversiState

    suspend fun submitAuthoritativeReversiMove(
        roomId: String,
        request: SubmitAuthoritativeReversiMoveRequest
    ): AuthoritativeReversiState

    /**
     * The Gomoku calls reuse the Reversi request and state types.
     */
    suspend fun startAuthoritativeGomokuMatch(
        roomId: String,
        request: StartAuthoritativeReversiMatchRequest
    ): AuthoritativeReversiState

    suspend fun getAuthoritativeGomokuState(
        roomId: String
    ): AuthoritativeReversiState

    suspend fun submitAuthoritativeGomokuMove(
        roomId: String,
        request: SubmitAuthoritativeReversiMoveRequest
    ): AuthoritativeReversiState

    /**
     * The Xiangqi calls also reuse the Reversi request and state types.
     */
    suspend fun startAuthoritativeXiangqiMatch(
        roomId: String,
        request: StartAuthoritativeReversiMatchRequest
    ): AuthoritativeReversiState

    suspend fun getAuthoritativeXiangqiState(
        roomId: String
    ): AuthoritativeReversiState

    suspend fun submitAuthoritativeXiangqiMove(
        roomId: String,
        request: SubmitAuthoritativeReversiMoveRequest
    ): AuthoritativeReversiState

    /**
     * Takes no room or session arguments, so it acts on whatever connection the implementation
     * currently holds.
     */
    suspend fun disconnect()
}

/*
 * Models five room requests as a sealed set of immutable data classes: creating, joining or
 * spectating, either by room code or by roomId plus joinTicket. A `when` over them can therefore
 * be exhaustive.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.online.RoomVisibility

sealed interface PendingNicknameAction {
    /**
     * Capacity and requiredPlayers are separate Ints, and nothing here checks how they relate.
     */
    data class CreateRoom(
        val roomName: String,
        val visibility: RoomVisibility,
        val capacity: Int,
        val requiredPlayers: Int
    ) : PendingNicknameAction

    data class JoinByRoomCode(
        val roomCode: String,
        val fromHistory: Boolean
    ) : PendingNicknameAction

    data class JoinByTicket(
        val roomId: String,
        val joinTicket: String
    ) : PendingNicknameAction

    data class SpectateByTicket(
        val roomId: String,
        val joinTicket: String
    ) : PendingNicknameAction

    data class SpectateByRoomCode(
        val roomCode: String
    ) : PendingNicknameAction
}

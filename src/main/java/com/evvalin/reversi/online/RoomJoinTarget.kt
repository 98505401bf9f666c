/*
 * Where a join leads: a room id with its join ticket and an optional game id, or a room code.
 */
package com.evvalin.reversi.online

sealed interface RoomJoinTarget {
    data class Ticket(
        val roomId: String,
        val joinTicket: String,
        val gameId: String? = null
    ) : RoomJoinTarget

    data class RoomCode(
        val roomCode: String
    ) : RoomJoinTarget
}

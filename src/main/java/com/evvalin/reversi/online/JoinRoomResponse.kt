/*
 * Serializable join result holding the room summary, assigned seat, pair code, and session
 * credentials.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class JoinRoomResponse(
    val room: RoomSummary,
    val assignedSeatId: String,
    val pairCode: String,
    val sessionId: String,
    val sessionSecret: String,
    val resumeToken: String
)

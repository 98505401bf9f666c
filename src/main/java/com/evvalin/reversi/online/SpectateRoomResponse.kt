/*
 * Serializable bundle of a room summary, seat and session credentials, and resume token.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class SpectateRoomResponse(
    val room: RoomSummary,
    val seatId: String,
    val sessionId: String,
    val sessionSecret: String,
    val resumeToken: String,
)

/*
 * Serializable reconnect reply: a room summary plus seat, session id and session secret strings.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class ReconnectResponse(
    val room: RoomSummary,
    val seatId: String,
    val sessionId: String,
    val sessionSecret: String
)

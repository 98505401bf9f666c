/*
 * Serializable reply to creating a room, holding its summary plus join and owner session
 * credentials.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomResponse(
    val room: RoomSummary,
    val joinTicket: String,
    val joinUrl: String,
    val ownerSessionId: String,
    val ownerSessionSecret: String,
    val ownerResumeToken: String,
)

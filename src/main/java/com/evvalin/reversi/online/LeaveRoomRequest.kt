/*
 * Kotlinx-serializable payload pairing a session id with its secret.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/**
 * Serialized keys default to the property names sessionId and sessionSecret.
 */
@Serializable
data class LeaveRoomRequest(
    val sessionId: String,
    val sessionSecret: String
)

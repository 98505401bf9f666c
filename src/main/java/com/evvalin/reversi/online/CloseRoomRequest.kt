/*
 * Serializable data carrying a session id and its secret, both required strings with no defaults.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class CloseRoomRequest(
    val sessionId: String,
    val sessionSecret: String,
)

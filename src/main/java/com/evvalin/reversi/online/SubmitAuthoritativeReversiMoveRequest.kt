/*
 * Serializable payload naming a session, its secret and the coordinate of one move.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class SubmitAuthoritativeReversiMoveRequest(
    val sessionId: String,
    val sessionSecret: String,
    val coordinate: String
)

/*
 * Serializable request naming the seat to kick, with session id and secret.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class KickSeatRequest(
    val sessionId: String,
    val sessionSecret: String,
    val targetSeatId: String
)

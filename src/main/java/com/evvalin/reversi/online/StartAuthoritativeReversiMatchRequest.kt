/*
 * Serializable request carrying only a session id and its secret.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class StartAuthoritativeReversiMatchRequest(
    val sessionId: String,
    val sessionSecret: String,
)

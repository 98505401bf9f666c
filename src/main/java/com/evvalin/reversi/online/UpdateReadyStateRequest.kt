/*
 * Serializable payload naming a session, its secret and the ready flag to set.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class UpdateReadyStateRequest(
    val sessionId: String,
    val sessionSecret: String,
    val ready: Boolean
)

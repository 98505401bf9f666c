/*
 * Serializable payload pairing a session's id and secret with whether spectators are allowed.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSpectatorPolicyRequest(
    val sessionId: String,
    val sessionSecret: String,
    val allowSpectators: Boolean
)

/*
 * Serializable entry for one room action; enabled falls back to true when omitted from input.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
data class RoomActionSummary(
    val actionType: String,
    val actorHint: String,
    val enabled: Boolean = true
)

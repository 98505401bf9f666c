/*
 * Serializable request to join an online room with a join ticket; when no displayName is given, it
 * is filled from the localized default player string.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import kotlinx.serialization.Serializable

@Serializable
data class JoinRoomByTicketRequest(
    val joinTicket: String,
    val expectedGameId: String,
    val displayName: String = AppText.string(R.string.online_default_player)
)

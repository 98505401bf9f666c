/*
 * Serializable request to spectate a room through a join ticket instead of a room code, with the
 * same expected-game-id and default-name fields.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import kotlinx.serialization.Serializable

@Serializable
data class SpectateRoomByTicketRequest(
    val joinTicket: String,
    val expectedGameId: String,
    val displayName: String = AppText.string(R.string.online_default_spectator)
)

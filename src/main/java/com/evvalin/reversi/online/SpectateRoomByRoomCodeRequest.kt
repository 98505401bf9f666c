/*
 * Serializable request to spectate a room found by its room code, carrying the expected game id;
 * the display name defaults to a localized spectator label.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import kotlinx.serialization.Serializable

@Serializable
data class SpectateRoomByRoomCodeRequest(
    val roomCode: String,
    val expectedGameId: String,
    val displayName: String = AppText.string(R.string.online_default_spectator)
)

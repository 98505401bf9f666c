/*
 * Serializable room-creation settings in which only gameId is required and every other field has a
 * default.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import kotlinx.serialization.Serializable

/**
 * The default owner name is taken from an app string resource through AppText each time an
 * instance is built.
 */
@Serializable
data class CreateRoomRequest(
    val gameId: String,
    val roomName: String = "",
    val capacity: Int = 2,
    val requiredPlayers: Int = 2,
    val visibility: RoomVisibility = RoomVisibility.PRIVATE,
    val allowSpectators: Boolean = true,
    val ownerDisplayName: String = AppText.string(R.string.online_default_owner),
)

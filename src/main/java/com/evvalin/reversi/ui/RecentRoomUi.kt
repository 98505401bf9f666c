/*
 * Records one recently used room: its game, code, name and last-use time in milliseconds.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding.
 */
@Serializable
data class RecentRoomUi(
    val gameId: GameId,
    val roomCode: String,
    val roomName: String,
    val lastUsedAtMillis: Long,
    val roomId: String? = null,
    val resumeToken: String? = null,
    val createdByMe: Boolean = false,
    val isOfficial: Boolean = false,
)

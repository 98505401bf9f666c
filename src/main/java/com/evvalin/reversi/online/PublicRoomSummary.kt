/*
 * A serializable snapshot of one room: its identifiers, visibility, status, player and spectator
 * counts, stage and actions.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization can decode input that omits fields with defaults, but decoding fails if
 * any field without a default is missing.
 */
@Serializable
data class PublicRoomSummary(
    val roomId: String,
    val roomCode: String,
    val roomName: String,
    val gameId: String,
    val visibility: RoomVisibility,
    val allowSpectators: Boolean = true,
    val isOfficial: Boolean = false,
    val status: RoomStatus,
    val requiredPlayers: Int,
    val occupiedPlayers: Int,
    val readyPlayers: Int,
    val spectatorCount: Int,
    val ownerDisplayName: String,
    val roomStage: RoomStage? = null,
    val availableActions: List<RoomActionSummary> = emptyList()
)

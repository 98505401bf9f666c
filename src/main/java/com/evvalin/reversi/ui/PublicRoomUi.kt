/*
 * Immutable display snapshot of one public room, combining identity, owner, status, visibility and
 * counts of players and spectators.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.online.RoomActionSummary
import com.evvalin.reversi.online.RoomStage
import com.evvalin.reversi.online.RoomStatus
import com.evvalin.reversi.online.RoomVisibility

/**
 * Default values let callers omit the official flag, spectator permission, stage and actions.
 * Equal fields make instances equal.
 */
data class PublicRoomUi(
    val roomId: String,
    val roomCode: String,
    val roomName: String,
    val ownerDisplayName: String,
    val isOfficial: Boolean = false,
    val status: RoomStatus,
    val visibility: RoomVisibility,
    val allowSpectators: Boolean = true,
    val occupiedPlayers: Int,
    val requiredPlayers: Int,
    val readyPlayers: Int,
    val spectatorCount: Int,
    val roomStage: RoomStage? = null,
    val availableActions: List<RoomActionSummary> = emptyList()
)

/*
 * Holds one room as a serializable snapshot: its ids and codes, game and visibility settings,
 * capacity and player counts, status and timestamps kept as strings, plus seats, stage and
 * available actions.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from incoming JSON and are filled from those defaults,
 * while the others must be present or decoding fails.
 */
@Serializable
data class RoomSummary(
    val roomId: String,
    val roomCode: String,
    val roomName: String = "",
    val gameId: String,
    val visibility: RoomVisibility,
    val allowSpectators: Boolean = true,
    val isOfficial: Boolean = false,
    val capacity: Int,
    val requiredPlayers: Int,
    val ownerSeatId: String,
    val authoritySeatId: String,
    val status: RoomStatus,
    val createdAt: String,
    val expiresAt: String,
    val pairCode: String? = null,
    val pendingApprovalSeatId: String? = null,
    val matchId: String? = null,
    val connectedCount: Int,
    val spectatorCount: Int,
    val spectatorDisplayNames: List<String> = emptyList(),
    val seats: List<SeatSummary>,
    val roomStage: RoomStage? = null,
    val availableActions: List<RoomActionSummary> = emptyList(),
)

/*
 * Serializable record of one match's state at a given step, carrying the encoded board, its hash,
 * the side to move and prior positions.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, while updatedAt and the rest must be present.
 */
@Serializable
data class MatchSnapshot(
    val roomId: String,
    val matchId: String,
    val gameId: String,
    val stepIndex: Int,
    val boardHash: String,
    val currentTurn: String,
    val encodedBoard: String,
    val resultState: String? = null,
    val positionHistory: List<String> = emptyList(),
    val syncReason: String? = null,
    val updatedAt: String
)

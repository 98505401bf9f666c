/*
 * Bundles a reversi room's board snapshot, seat assignments, current turn, legal moves, scores and
 * outcome into one serializable value.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be missing from decoded input without failing
 * deserialization.
 */
@Serializable
data class AuthoritativeReversiState(
    val room: RoomSummary,
    val snapshot: MatchSnapshot,
    val blackSeatId: String,
    val whiteSeatId: String,
    val currentTurnSeatId: String? = null,
    val legalMoves: List<String>,
    val blackScore: Int,
    val whiteScore: Int,
    val winnerDisc: String? = null,
    val resultLabel: String? = null,
)

package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/** 单个座位在房间视图中的精简摘要。 */
@Serializable
data class SeatSummary(
    val seatId: String,
    val seatIndex: Int,
    val seatLabel: String,
    val participantStatus: ParticipantStatus,
    val isOwner: Boolean,
    val isAuthority: Boolean,
    val displayName: String? = null,
    val readyToStart: Boolean = false,
)

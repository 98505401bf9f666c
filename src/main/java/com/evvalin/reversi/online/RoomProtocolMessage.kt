package com.evvalin.reversi.online

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 房间核心协议消息模型。
 *
 * 覆盖：
 * - 主机广播
 * - 房客请求
 * - 主机回补恢复快照
 *
 * Each message travels in a RealtimeEnvelope: its serial name is the envelope's messageType and
 * its fields are the payload.
 */
@Serializable
sealed interface RoomProtocolMessage {
    /**
     * 房客落子请求。
     */
    @Serializable
    @SerialName("MOVE_REQUEST")
    data class MoveRequest(
        val coordinate: String,
        val expectedStepIndex: Int,
    ) : RoomProtocolMessage

    /**
     * 主机广播的正式提交结果。
     */
    @Serializable
    @SerialName("MOVE_COMMITTED")
    data class MoveCommitted(
        val coordinate: String,
        val stepIndex: Int,
        val boardHash: String,
        val currentTurn: String,
        val encodedBoard: String,
        val previousBoardHash: String? = null,
    ) : RoomProtocolMessage

    /**
     * 客户端主动请求主机回补当前正式快照。
     */
    @Serializable
    @SerialName("RECOVERY_REQUEST")
    data class RecoveryRequest(
        val expectedStepIndex: Int,
    ) : RoomProtocolMessage

    /**
     * 主机下发的完整恢复快照。
     */
    @Serializable
    @SerialName("RECOVERY_SNAPSHOT")
    data class RecoverySnapshot(
        val boardHash: String,
        val stepIndex: Int,
        val currentTurn: String,
        val encodedBoard: String,
        val resultState: String? = null,
        val winnerDisc: String? = null,
        val positionHistory: List<String> = emptyList(),
        val syncReason: String? = null,
    ) : RoomProtocolMessage

    /**
     * 房间当前对局终局提交。
     */
    @Serializable
    @SerialName("GAME_FINISHED")
    data class GameFinished(
        val stepIndex: Int,
        val boardHash: String,
        val resultLabel: String? = null,
    ) : RoomProtocolMessage

    /**
     * 房主发起的新一局 / 重开同样对决配置。
     */
    @Serializable
    @SerialName("MATCH_CONFIG")
    data class MatchConfig(
        val gameId: String,
        val hostColor: String,
        val difficulty: String,
        val stepIndex: Int,
        val boardHash: String,
        val currentTurn: String,
        val encodedBoard: String,
    ) : RoomProtocolMessage

    /**
     * 客户端任一方发起的求和请求。
     */
    @Serializable
    @SerialName("DRAW_OFFER")
    data class DrawOffer(
        val playerSeatId: String,
    ) : RoomProtocolMessage

    /**
     * 另一方对求和请求的正式响应。
     */
    @Serializable
    @SerialName("DRAW_RESPONSE")
    data class DrawResponse(
        val playerSeatId: String,
        val targetSeatId: String,
        val accepted: Boolean,
    ) : RoomProtocolMessage

    /**
     * 客户端任一方发起的认输请求。
     */
    @Serializable
    @SerialName("SURRENDER_REQUEST")
    data class SurrenderRequest(
        val playerSeatId: String,
        val resultLabel: String,
    ) : RoomProtocolMessage
}

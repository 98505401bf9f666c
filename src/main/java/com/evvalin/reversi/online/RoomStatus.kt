/*
 * Eight serializable states; unlike RoomStage, it also has JOIN_PENDING, READY and EXPIRED.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/** 房间生命周期状态。 */
@Serializable
enum class RoomStatus {
    WAITING,
    JOIN_PENDING,
    READY,
    PLAYING,
    RECOVERING,
    FINISHED,
    CLOSED,
    EXPIRED,
}

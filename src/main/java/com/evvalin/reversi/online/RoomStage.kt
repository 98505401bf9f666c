/*
 * Six serializable phase values; kotlinx.serialization encodes each by its constant name by
 * default.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/** 房间的业务阶段。 */
@Serializable
enum class RoomStage {
    WAITING,
    PREPARING,
    PLAYING,
    RECOVERING,
    FINISHED,
    CLOSED,
}

/*
 * Two serializable values separating players from spectators, encoded by constant name by default.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/** 参与者在房间里的类型。 */
@Serializable
enum class SessionRole {
    PLAYER,
    SPECTATOR,
}

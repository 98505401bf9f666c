/*
 * Two serializable values, PUBLIC or PRIVATE, encoded by constant name by default.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

/** 房间在公开列表中的可见性。 */
@Serializable
enum class RoomVisibility {
    PUBLIC,
    PRIVATE,
}

/*
 * Game identifiers, serialized by constant name, so renaming one changes stored values.
 */
package com.evvalin.reversi.games

import kotlinx.serialization.Serializable

@Serializable
enum class GameId {
    REVERSI,
    GOMOKU,
    XIANGQI,
}

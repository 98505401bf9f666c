/*
 * Separates the two stone-game piece kinds from the seven Xiangqi piece types.
 */
package com.evvalin.reversi.game

enum class PieceKind {
    REVERSI_STONE,
    GOMOKU_STONE,
    XIANGQI_GENERAL,
    XIANGQI_ADVISOR,
    XIANGQI_ELEPHANT,
    XIANGQI_HORSE,
    XIANGQI_ROOK,
    XIANGQI_CANNON,
    XIANGQI_SOLDIER,
}

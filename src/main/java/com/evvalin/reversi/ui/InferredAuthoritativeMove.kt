package com.evvalin.reversi.ui

import com.evvalin.reversi.game.GameMove

/**
 * A move read off two authoritative boards, with its flipped count.
 */
internal data class InferredAuthoritativeMove(
    val move: GameMove,
    val flippedCount: Int,
)

package com.evvalin.reversi.ui

import com.evvalin.reversi.game.GameMove

/**
 * File-private pairing of a move with its flipped count; only this file can create or read it.
 */
private data class InferredAuthoritativeMove(
    val move: GameMove,
    val flippedCount: Int,
)

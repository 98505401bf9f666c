/*
 * Bundles optional speech, sound, haptic and last-move details into one value.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.game.CellCoordinate

/**
 * Every field defaults to null, so callers pass only what applies.
 */
internal data class AuthoritativeBoardTransition(
    val speechText: String? = null,
    val soundEffect: SoundEffect? = null,
    val hapticEffect: HapticEffect? = null,
    val lastMoveLabel: String? = null,
    val lastMoveCoordinate: CellCoordinate? = null,
)

/*
 * Names seven kinds of haptic feedback, from button presses to alerts.
 */
package com.evvalin.reversi.ui

enum class HapticEffect {
    BUTTON,
    MOVE,
    TURN,
    SUCCESS,
    FAILURE,
    DRAW,
    ALERT
}

package com.evvalin.reversi.ui

/**
 * A delay of 1.5 seconds, expressed in milliseconds, for automatic room reconnects.
 */
private const val AUTO_ROOM_RECONNECT_DELAY_MS = 1_500L

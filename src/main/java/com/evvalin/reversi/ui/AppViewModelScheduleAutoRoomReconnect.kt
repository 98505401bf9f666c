/*
 * Waits, then reconnects only if the app is in front, the socket is still down and the room can
 * resume.
 */
package com.evvalin.reversi.ui

import kotlinx.coroutines.delay

internal suspend fun AppViewModel.scheduleAutoRoomReconnect(delayMillis: Long) {
    if (delayMillis > 0L) delay(delayMillis)
    if (!appInForeground || realtimeConnected || !shouldAttemptRoomAutoReconnect(_uiState.value.localMultiplayer)) {
        autoRoomReconnectJob = null
        return
    }
    // Cleared before reconnecting, so a later loss can schedule again.
    autoRoomReconnectJob = null
    performReconnectRoomSession(false, true)
}

/*
 * Serializable states a participant's seat moves through, from empty to playing or disconnected.
 */
package com.evvalin.reversi.online

import kotlinx.serialization.Serializable

@Serializable
enum class ParticipantStatus {
    EMPTY,
    JOIN_PENDING,
    READY,
    PLAYING,
    DISCONNECTED
}

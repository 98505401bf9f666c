/*
 * Events reported by a realtime room connection: connected, disconnected, a received envelope, a
 * close with a code and optional reason, or an error message. The interface is sealed, so a `when`
 * can cover every case.
 */
package com.evvalin.reversi.online

sealed interface RoomRealtimeEvent {
    data object Connected : RoomRealtimeEvent
    data object Disconnected : RoomRealtimeEvent
    data class EnvelopeReceived(
        val envelope: RealtimeEnvelope
    ) : RoomRealtimeEvent
    data class Closed(
        val code: Int,
        val reason: String?
    ) : RoomRealtimeEvent
    data class Error(
        val message: String
    ) : RoomRealtimeEvent
}

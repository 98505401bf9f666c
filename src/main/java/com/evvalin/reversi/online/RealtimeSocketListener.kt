/*
 * Bridges OkHttp WebSocket callbacks to a coroutine awaiting the connection and to a stream of
 * RoomRealtimeEvent values. Whichever of onOpen or onFailure comes first resumes the continuation
 * with the socket or the error, and later outcomes become events only. Each callback checks the
 * service's shared activeRealtimeToken and webSocket fields, so only the current socket emits
 * events or changes state. A close or failure clears both fields. Text frames are decoded as
 * RealtimeEnvelope with the service's json instance.
 */
package com.evvalin.reversi.online

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class RealtimeSocketListener(
    private val service: HttpRoomSessionService,
    private val realtimeToken: String,
    private val continuation: CancellableContinuation<WebSocket>,
    private val onEvent: (RoomRealtimeEvent) -> Unit,
) : WebSocketListener() {
    private var resumed = false

    // Callbacks from a socket that has since been replaced are ignored.
    private fun isCurrentSocket(current: WebSocket): Boolean {
        return service.activeRealtimeToken == realtimeToken && service.webSocket === current
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The flag lets the continuation resume only once; later callbacks only emit
        // events.
        if (!resumed) {
            resumed = true
            continuation.resume(webSocket)
        }
        if (isCurrentSocket(webSocket)) {
            onEvent(RoomRealtimeEvent.Connected)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (!isCurrentSocket(webSocket)) {
            return
        }

        // A frame that fails to decode becomes an Error event instead of an exception; the socket
        // is left open.
        runCatching { service.json.decodeFromString(RealtimeEnvelope.serializer(), text) }
            .onSuccess { envelope -> onEvent(RoomRealtimeEvent.EnvelopeReceived(envelope)) }
            .onFailure {
                onEvent(RoomRealtimeEvent.Error(AppText.string(R.string.online_error_parse_message)))
            }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        if (!isCurrentSocket(webSocket)) {
            return
        }
        // Echo the peer's close code so the close handshake finishes and onClosed follows. A frame
        // without a code is reported as 1005, which may not be sent, so a normal close answers it.
        webSocket.close(if (code == 1005) 1000 else code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (!isCurrentSocket(webSocket)) {
            return
        }
        // Clearing both shared fields makes later callbacks from this socket fail isCurrentSocket,
        // so Closed is emitted once.
        service.webSocket = null
        service.activeRealtimeToken = null
        onEvent(RoomRealtimeEvent.Closed(code, reason.ifBlank { null }))
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // A replaced socket that never opened still resumes its waiting coroutine with the error,
        // but touches no shared state.
        if (!isCurrentSocket(webSocket)) {
            if (!resumed) {
                resumed = true
                continuation.resumeWithException(t)
            }
            return
        }
        service.webSocket = null
        service.activeRealtimeToken = null
        if (!resumed) {
            resumed = true
            continuation.resumeWithException(t)
        } else if (response == null) {
            onEvent(RoomRealtimeEvent.Disconnected)
        } else {
            onEvent(RoomRealtimeEvent.Error(t.message ?: AppText.string(R.string.online_error_connect_failed)))
        }
    }
}

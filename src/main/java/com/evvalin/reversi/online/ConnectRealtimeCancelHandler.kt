package com.evvalin.reversi.online

import okhttp3.WebSocket

// Cancels the socket when the coroutine awaiting the connection is cancelled.
internal class ConnectRealtimeCancelHandler(
    private val socket: WebSocket,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored; any cancellation aborts the socket at once.
     */
    override fun invoke(cause: Throwable?) {
        socket.cancel()
    }
}

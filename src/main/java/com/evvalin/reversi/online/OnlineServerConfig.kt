/*
 * Compile-time constants supply the HTTPS and WebSocket endpoints, which share one host.
 */
package com.evvalin.reversi.online

// 线上正式服地址固定收敛在这里的常量中。
object OnlineServerConfig {
    const val httpsBaseUrl = "https://game-api.example"
    const val websocketBaseUrl = "wss://game-api.example/ws"
}

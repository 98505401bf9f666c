/*
 * Pairs a label with an optional badge, null by default; private to this file.
 */
package com.evvalin.reversi.ui

private data class RoomLobbyTabSpec(
    val label: String,
    val badge: String? = null,
)

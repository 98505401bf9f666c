/*
 * Pairs label text with an emphasis flag, off by default; private to this file.
 */
package com.evvalin.reversi.ui

private data class RoomLobbyHeaderTag(
    val text: String,
    val emphasize: Boolean = false,
)

/*
 * Rooms with more ready players come first among otherwise equal rooms.
 */
package com.evvalin.reversi.ui

internal fun Comparator<PublicRoomUi>.thenByDescendingReadyPlayers(): Comparator<PublicRoomUi> =
    thenByDescending { it.readyPlayers }

/*
 * Rooms with more occupied seats come first among otherwise equal rooms.
 */
package com.evvalin.reversi.ui

internal fun Comparator<PublicRoomUi>.thenByDescendingOccupiedPlayers(): Comparator<PublicRoomUi> =
    thenByDescending { it.occupiedPlayers }

/*
 * Room code in ascending order breaks the remaining ties.
 */
package com.evvalin.reversi.ui

internal fun Comparator<PublicRoomUi>.thenByRoomCode(): Comparator<PublicRoomUi> =
    thenBy { it.roomCode }

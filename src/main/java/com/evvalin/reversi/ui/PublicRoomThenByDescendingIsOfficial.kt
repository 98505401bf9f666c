/*
 * Puts official rooms before unofficial ones in the sort chain.
 */
package com.evvalin.reversi.ui

internal fun Comparator<PublicRoomUi>.thenByDescendingIsOfficial(): Comparator<PublicRoomUi> =
    thenByDescending { it.isOfficial }

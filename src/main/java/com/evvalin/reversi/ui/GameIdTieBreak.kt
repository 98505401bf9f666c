/*
 * Wraps a comparator of available games; when it returns zero, the games are ordered by their game
 * id's name instead.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.catalog.AvailableGameUi

private class GameIdTieBreak(
    private val baseComparator: Comparator<AvailableGameUi>,
) : Comparator<AvailableGameUi> {
    override fun compare(first: AvailableGameUi, second: AvailableGameUi): Int {
        return baseComparator.compare(first, second)
            .takeIf { it != 0 }
            ?: compareValues(first.gameId.name, second.gameId.name)
    }
}

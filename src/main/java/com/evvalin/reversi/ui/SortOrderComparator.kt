/*
 * Orders available games by ascending sortOrder, reporting equal orders as ties.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.catalog.AvailableGameUi

private class SortOrderComparator : Comparator<AvailableGameUi> {
    override fun compare(first: AvailableGameUi, second: AvailableGameUi): Int =
        compareValues(first.sortOrder, second.sortOrder)
}

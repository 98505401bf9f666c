/*
 * Orders recent rooms newest first by swapping the arguments to compareValues.
 */
package com.evvalin.reversi.ui

internal fun AppViewModel.compareRecentRoomsByLastUsedDescending(
    first: RecentRoomUi,
    second: RecentRoomUi,
): Int {
    return compareValues(second.lastUsedAtMillis, first.lastUsedAtMillis)
}

/*
 * Describes the seat and player limits for a game's online rooms and clamps user choices into
 * them. The init block rejects inconsistent limits when the object is built, so the normalize
 * functions can rely on each minimum being no greater than its maximum. The number of required
 * players is also capped by the chosen capacity.
 */
package com.evvalin.reversi.games

data class GameOnlineRoomConfig(
    val minCapacity: Int,
    val maxCapacity: Int,
    val defaultCapacity: Int,
    val minRequiredPlayers: Int,
    val maxRequiredPlayers: Int,
    val defaultRequiredPlayers: Int,
    val allowSpectators: Boolean = true
) {
    init {
        require(minCapacity > 0)
        require(maxCapacity >= minCapacity)
        require(defaultCapacity in minCapacity..maxCapacity)
        require(minRequiredPlayers > 0)
        require(maxRequiredPlayers >= minRequiredPlayers)
        require(defaultRequiredPlayers in minRequiredPlayers..maxRequiredPlayers)
        // The default room must be startable, so it cannot need more players than it seats.
        require(defaultRequiredPlayers <= defaultCapacity)
    }

    val canAdjustPlayerCounts: Boolean
        get() = minCapacity != maxCapacity || minRequiredPlayers != maxRequiredPlayers

    fun normalizeCapacity(capacity: Int): Int = capacity.coerceIn(minCapacity, maxCapacity)

    /**
     * Example: maxRequiredPlayers 4 with capacity 3 gives minOf(4, 3) = 3; with capacity 6 it
     * gives 4.
     */
    fun maxRequiredPlayersFor(capacity: Int): Int = minOf(maxRequiredPlayers, normalizeCapacity(capacity))

    fun normalizeRequiredPlayers(requiredPlayers: Int, capacity: Int): Int =
        requiredPlayers.coerceIn(minRequiredPlayers, maxRequiredPlayersFor(capacity))

    companion object {
        fun fixedTwoPlayer(): GameOnlineRoomConfig = GameOnlineRoomConfig(
            minCapacity = 2,
            maxCapacity = 2,
            defaultCapacity = 2,
            minRequiredPlayers = 2,
            maxRequiredPlayers = 2,
            defaultRequiredPlayers = 2,
            allowSpectators = true
        )
    }
}

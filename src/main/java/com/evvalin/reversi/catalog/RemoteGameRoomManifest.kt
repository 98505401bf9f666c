/*
 * Serializable room limits for a remote game: capacity and required-player bounds with defaults;
 * spectators are allowed when the field is absent.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteGameRoomManifest(
    val minCapacity: Int,
    val maxCapacity: Int,
    val defaultCapacity: Int,
    val minRequiredPlayers: Int,
    val maxRequiredPlayers: Int,
    val defaultRequiredPlayers: Int,
    val allowSpectators: Boolean = true,
)

/*
 * Holds optional label text for remote room and invite displays, serializable with
 * kotlinx.serialization.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that lacks a key still decodes and leaves that label
 * null.
 */
@Serializable
data class RemoteRoomLabelManifest(
    val roomCodeLabel: String? = null,
    val ownerLabel: String? = null,
    val playersLabel: String? = null,
    val statusLabel: String? = null,
    val spectatorsLabel: String? = null,
    val visibilityLabel: String? = null,
    val identityLabel: String? = null,
    val inviteTitle: String? = null,
)

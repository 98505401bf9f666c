/*
 * Serializable wrapper holding one game catalog entry with its manifest version and generation
 * time.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteGameManifest(
    val manifestVersion: String,
    val generatedAt: String,
    val game: RemoteGameCatalogEntry
)

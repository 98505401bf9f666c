/*
 * Describes a serialized remote game catalog with its version, generation time and game entries,
 * using a default platform manifest when that field is missing.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteGameCatalogManifest(
    val manifestVersion: String,
    val generatedAt: String,
    val games: List<RemoteGameCatalogEntry>,
    val platform: RemoteCatalogPlatformManifest = RemoteCatalogPlatformManifest(),
)

/*
 * Serializable root record: a missing home field decodes as a default-built
 * RemoteCatalogHomeManifest().
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogPlatformManifest(
    val home: RemoteCatalogHomeManifest = RemoteCatalogHomeManifest(),
)

/*
 * Serializable lobby section entry; only sectionId is required, and a missing templateKey decodes
 * as "DEFAULT".
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteGameLobbySectionManifest(
    val sectionId: String,
    val title: String? = null,
    val templateKey: String = "DEFAULT",
    val sourceKey: String? = null
)

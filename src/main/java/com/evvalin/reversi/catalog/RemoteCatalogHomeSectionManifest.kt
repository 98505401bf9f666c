/*
 * Serializable section record: only sectionId is required, and missing fields decode as a null
 * title, the DEFAULT template and no game ids.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

@Serializable
data class RemoteCatalogHomeSectionManifest(
    val sectionId: String,
    val title: String? = null,
    val templateKey: String = "DEFAULT",
    val gameIds: List<String> = emptyList(),
)

/*
 * Describes the remote catalog's home screen (title, announcement, featured game ids, sections) as
 * data decoded with kotlinx.serialization.
 */
package com.evvalin.reversi.catalog

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any field still decodes.
 */
@Serializable
data class RemoteCatalogHomeManifest(
    val title: String = "示例应用",
    val subtitle: String = "服务端驱动游戏大厅",
    val announcement: String? = null,
    val featuredGameIds: List<String> = emptyList(),
    val sectionTemplateKey: String = "DEFAULT",
    val sections: List<RemoteCatalogHomeSectionManifest> = emptyList(),
)

/*
 * Holds the catalog home screen's display state; every field has a default, so CatalogHomeUi()
 * gives a usable empty screen.
 */
package com.evvalin.reversi.catalog

data class CatalogHomeUi(
    val title: String = "喵呜棋牌",
    val subtitle: String = "服务端驱动游戏大厅",
    val announcement: String? = null,
    val featuredGameIds: List<String> = emptyList(),
    val sectionTemplateKey: String = "DEFAULT",
    val sections: List<CatalogHomeSectionUi> = emptyList(),
)

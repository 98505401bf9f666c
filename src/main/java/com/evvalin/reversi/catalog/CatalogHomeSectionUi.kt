/*
 * Describes one home-screen section and the game id strings it lists.
 */
package com.evvalin.reversi.catalog

data class CatalogHomeSectionUi(
    val sectionId: String,
    val title: String? = null,
    val templateKey: String = "DEFAULT",
    val gameIds: List<String> = emptyList()
)

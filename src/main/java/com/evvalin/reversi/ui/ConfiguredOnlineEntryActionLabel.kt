/*
 * Exposes the top-level configuredOnlineEntryActionLabel function as a stateless singleton
 * function object, so it can be passed around without holding a view model.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.catalog.CatalogGameUi

object ConfiguredOnlineEntryActionLabel : (CatalogGameUi) -> String {
    override fun invoke(gameUi: CatalogGameUi): String = configuredOnlineEntryActionLabel(gameUi)
}

/*
 * Records where catalog data came from: local fallback, cache, or network.
 */
package com.evvalin.reversi.catalog

enum class GameCatalogSource {
    LOCAL_FALLBACK,
    CACHED_MANIFEST,
    REMOTE_MANIFEST,
}

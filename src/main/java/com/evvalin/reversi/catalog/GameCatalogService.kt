/*
 * Loads either the whole game catalog or one game's manifest.
 */
package com.evvalin.reversi.catalog

interface GameCatalogService {
    suspend fun fetchManifest(): RemoteGameCatalogManifest
    suspend fun fetchGameManifest(gameId: String): RemoteGameManifest
}

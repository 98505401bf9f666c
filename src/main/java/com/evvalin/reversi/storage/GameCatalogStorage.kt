/*
 * Caches one catalog manifest and any number of per-game manifests as JSON strings in the catalog
 * Preferences DataStore. Each save encodes with the shared Json instance inside an edit
 * transaction. Each load reads the current snapshot once through first() and returns null when the
 * entry is missing, blank or fails to decode. Per-game keys normalize the id, so ids differing
 * only in case or surrounding spaces share one entry.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.evvalin.reversi.catalog.RemoteGameCatalogManifest
import com.evvalin.reversi.catalog.RemoteGameManifest
import com.evvalin.reversi.games.GameId
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

class GameCatalogStorage(private val context: Context) {

    /**
     * ignoreUnknownKeys lets stored JSON with fields the current classes lack still decode, and
     * explicitNulls = false omits null properties when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    suspend fun save(manifest: RemoteGameCatalogManifest) {
        context.gameCatalogDataStore.edit { preferences ->
            preferences[Keys.cachedManifest] = json.encodeToString(
                RemoteGameCatalogManifest.serializer(),
                manifest,
            )
        }
    }

    suspend fun load(): RemoteGameCatalogManifest? {
        val raw = context.gameCatalogDataStore.data.first()[Keys.cachedManifest] ?: return null
        return if (raw.isBlank()) {
            null
        } else {
            // Decode failures, such as JSON from an incompatible schema, become null, so callers
            // see the same result as an empty cache.
            runCatching { json.decodeFromString(RemoteGameCatalogManifest.serializer(), raw) }.getOrNull()
        }
    }

    suspend fun saveGameManifest(gameId: String, manifest: RemoteGameManifest) {
        context.gameCatalogDataStore.edit { preferences ->
            preferences[Keys.gameManifest(gameId)] = json.encodeToString(
                RemoteGameManifest.serializer(),
                manifest,
            )
        }
    }

    suspend fun loadGameManifest(gameId: String): RemoteGameManifest? {
        val raw = context.gameCatalogDataStore.data.first()[Keys.gameManifest(gameId)] ?: return null
        return if (raw.isBlank()) {
            null
        } else {
            runCatching { json.decodeFromString(RemoteGameManifest.serializer(), raw) }.getOrNull()
        }
    }

    suspend fun clearGameManifest(gameId: String) {
        context.gameCatalogDataStore.edit { preferences ->
            preferences.remove(Keys.gameManifest(gameId))
        }
    }

    suspend fun clear() {
        context.gameCatalogDataStore.edit { preferences ->
            preferences.remove(Keys.cachedManifest)
            // Removes per-game entries only for ids listed in GameId, in the same transaction as
            // the catalog entry.
            GameId.entries.forEach { id ->
                preferences.remove(Keys.gameManifest(id.name))
            }
        }
    }

    private object Keys {
        val cachedManifest = stringPreferencesKey("cached_manifest")
        /**
         * Example: ids " ice" and "Ice" both map to the key cached_game_manifest_ICE.
         */
        fun gameManifest(gameId: String) =
            stringPreferencesKey("cached_game_manifest_${gameId.trim().uppercase()}")
    }
}

/*
 * Declares a Context extension exposing the Preferences DataStore named "evvalin_game_catalog",
 * which GameCatalogStorage reads and writes.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.gameCatalogDataStore: DataStore<Preferences> by preferencesDataStore(name = "evvalin_game_catalog")

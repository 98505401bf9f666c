/*
 * Declares a Context extension exposing a separate Preferences DataStore named
 * "evvalin_game_state", distinct from the catalog store.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.gameDataStore: DataStore<Preferences> by preferencesDataStore(name = "evvalin_game_state")

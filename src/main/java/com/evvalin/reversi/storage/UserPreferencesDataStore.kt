/*
 * Declares the one Preferences DataStore, tied to a named file, that the storage class below reads
 * and writes.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "evvalin_user_preferences",
)

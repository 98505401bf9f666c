/*
 * Maps UserPreferences to and from a Preferences DataStore, with one typed key for each field.
 * load takes a single snapshot of the stored data and fills any missing key with a default. save
 * writes every field in one edit. Both functions suspend, so callers must run them from a
 * coroutine. This class keeps no copy of its own, so each load returns the store's current data.
 */
package com.evvalin.reversi.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class UserPreferencesStorage(
    private val context: Context,
) {
    suspend fun load(): UserPreferences {
        // first() takes the current value and then stops collecting, so changes made after this
        // call are not seen by the caller.
        val preferences = context.userPreferencesDataStore.data.first()
        // These fallbacks repeat the data class defaults and must be kept in step with them; with
        // nothing saved, speechRate comes back as 2f and highContrastBoard as false.
        return UserPreferences(
            playerNickname = preferences[Keys.playerNickname].orEmpty(),
            soundEnabled = preferences[Keys.soundEnabled] ?: true,
            hapticEnabled = preferences[Keys.hapticEnabled] ?: true,
            ttsEnabled = preferences[Keys.ttsEnabled] ?: true,
            autoSpeak = preferences[Keys.autoSpeak] ?: true,
            highContrastBoard = preferences[Keys.highContrastBoard] ?: false,
            speechEnginePackageName = preferences[Keys.speechEnginePackageName].orEmpty(),
            speechVoiceName = preferences[Keys.speechVoiceName].orEmpty(),
            speechRate = preferences[Keys.speechRate] ?: 2f,
            speechPitch = preferences[Keys.speechPitch] ?: 1f,
        )
    }

    suspend fun save(preferences: UserPreferences) {
        // All ten writes go through a single edit, which DataStore applies atomically, so if it
        // fails the previous values stay in place.
        context.userPreferencesDataStore.edit { mutablePreferences ->
            mutablePreferences[Keys.playerNickname] = preferences.playerNickname
            mutablePreferences[Keys.soundEnabled] = preferences.soundEnabled
            mutablePreferences[Keys.hapticEnabled] = preferences.hapticEnabled
            mutablePreferences[Keys.ttsEnabled] = preferences.ttsEnabled
            mutablePreferences[Keys.autoSpeak] = preferences.autoSpeak
            mutablePreferences[Keys.highContrastBoard] = preferences.highContrastBoard
            mutablePreferences[Keys.speechEnginePackageName] = preferences.speechEnginePackageName
            mutablePreferences[Keys.speechVoiceName] = preferences.speechVoiceName
            mutablePreferences[Keys.speechRate] = preferences.speechRate
            mutablePreferences[Keys.speechPitch] = preferences.speechPitch
        }
    }

    /**
     * The key strings are what is stored on disk; renaming one makes load fall back to the default
     * for that field.
     */
    private object Keys {
        val playerNickname = stringPreferencesKey("player_nickname")
        val soundEnabled = booleanPreferencesKey("sound_enabled")
        val hapticEnabled = booleanPreferencesKey("haptic_enabled")
        val ttsEnabled = booleanPreferencesKey("tts_enabled")
        val autoSpeak = booleanPreferencesKey("auto_speak")
        val highContrastBoard = booleanPreferencesKey("high_contrast_board")
        val speechEnginePackageName = stringPreferencesKey("speech_engine_package_name")
        val speechVoiceName = stringPreferencesKey("speech_voice_name")
        val speechRate = floatPreferencesKey("speech_rate")
        val speechPitch = floatPreferencesKey("speech_pitch")
    }
}

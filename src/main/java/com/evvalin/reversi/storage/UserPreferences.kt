/*
 * Holds the player's settings as an immutable value; the defaults here are what a fresh install
 * gets before anything is saved.
 */
package com.evvalin.reversi.storage

data class UserPreferences(
    val playerNickname: String = "",
    val soundEnabled: Boolean = true,
    val hapticEnabled: Boolean = true,
    val ttsEnabled: Boolean = true,
    val autoSpeak: Boolean = true,
    val highContrastBoard: Boolean = false,
    val speechEnginePackageName: String = "",
    val speechVoiceName: String = "",
    val speechRate: Float = 2f,
    val speechPitch: Float = 1f,
)

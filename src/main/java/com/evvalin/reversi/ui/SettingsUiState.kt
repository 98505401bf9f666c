/*
 * Holds the user's settings as one immutable value. Being a data class, a changed setting yields a
 * new instance through copy, and any omitted field takes these defaults.
 */
package com.evvalin.reversi.ui

data class SettingsUiState(
    val playerNickname: String = "",
    val soundEnabled: Boolean = true,
    val hapticEnabled: Boolean = true,
    val ttsEnabled: Boolean = true,
    val autoSpeak: Boolean = true,
    val highContrastBoard: Boolean = false,
    val speechEnginePackageName: String = "",
    val speechVoiceName: String = "",
    val speechRate: Float = 2.0f,
    val speechPitch: Float = 1.0f,
)

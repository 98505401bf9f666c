/*
 * Pairs a voice name with its display label; data class equality compares both.
 */
package com.evvalin.reversi.ui

data class TtsVoiceOption(
    val name: String,
    val label: String,
)

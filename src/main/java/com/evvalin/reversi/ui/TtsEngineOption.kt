/*
 * Pairs an engine package name with its display label; equality compares both fields.
 */
package com.evvalin.reversi.ui

data class TtsEngineOption(
    val packageName: String,
    val label: String,
)

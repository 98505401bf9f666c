/*
 * Speech readiness plus the offered engines and voices; defaults are not ready and empty.
 */
package com.evvalin.reversi.ui

data class TtsControllerState(
    val ready: Boolean = false,
    val availableEngines: List<TtsEngineOption> = emptyList(),
    val availableVoices: List<TtsVoiceOption> = emptyList(),
)

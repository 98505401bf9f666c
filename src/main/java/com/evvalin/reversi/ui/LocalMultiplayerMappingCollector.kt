/*
 * Receives app UI states and re-emits each state's localMultiplayer value downstream without
 * filtering repeats.
 */
package com.evvalin.reversi.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LocalMultiplayerMappingCollector(
    private val downstream: FlowCollector<LocalMultiplayerUiState>,
) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        downstream.emit(value.localMultiplayer)
    }
}

/*
 * Receives app UI states and re-emits each state's currentGameId downstream, forwarding repeated
 * ids without filtering.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentGameIdMappingCollector(
    private val downstream: FlowCollector<GameId>,
) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        downstream.emit(value.currentGameId)
    }
}

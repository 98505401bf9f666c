/*
 * Collecting it collects the upstream UI-state flow and passes each state's currentGameId to the
 * collector, one id per state.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentGameIdFlow(
    private val upstream: Flow<AppUiState>,
) : Flow<GameId> {
    override suspend fun collect(collector: FlowCollector<GameId>) {
        upstream.collect(CurrentGameIdMappingCollector(collector))
    }
}

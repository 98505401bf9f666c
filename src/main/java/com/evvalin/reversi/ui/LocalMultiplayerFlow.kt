/*
 * Collecting it collects the upstream UI-state flow and forwards each state's localMultiplayer
 * value to the collector, one per state.
 */
package com.evvalin.reversi.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalMultiplayerFlow(
    private val upstream: Flow<AppUiState>,
) : Flow<LocalMultiplayerUiState> {
    override suspend fun collect(collector: FlowCollector<LocalMultiplayerUiState>) {
        upstream.collect(LocalMultiplayerMappingCollector(collector))
    }
}

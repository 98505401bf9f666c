/*
 * Mirrors each local multiplayer state into storage when the view model allows persistence: states
 * that pass shouldPersistLocalMatch are saved, and all others clear the saved match.
 */
package com.evvalin.reversi.ui

import kotlinx.coroutines.flow.FlowCollector

internal class LocalMatchPersistenceCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<LocalMultiplayerUiState> {
    override suspend fun emit(value: LocalMultiplayerUiState) {
        if (!viewModel.localMatchPersistenceEnabled) {
            return
        }
        if (viewModel.shouldPersistLocalMatch(value)) {
            viewModel.gameStateStorage.saveLocalMatch(value)
            return
        }
        viewModel.gameStateStorage.clearLocalMatch()
    }
}

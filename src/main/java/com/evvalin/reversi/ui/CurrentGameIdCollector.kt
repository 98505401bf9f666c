/*
 * Reacts to each emitted game id by checking it against the available games in the view model's UI
 * state, then either loading that game's manifest or clearing its error.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CurrentGameIdCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<GameId> {
    override suspend fun emit(value: GameId) {
        val selectedGame = viewModel._uiState.value.availableGames.firstOrNull { availableGame ->
            availableGame.gameId == value
        }
        if (selectedGame != null) {
            viewModel._uiState.update { currentState ->
                currentState.copy(
                    gameManifestError = null,
                )
            }
            viewModel.loadCachedGameManifest(value)
            viewModel.refreshGameManifest(value)
            return
        }
        // Reached only when the id matches no available game.
        viewModel.clearGameManifestError(value)
    }
}

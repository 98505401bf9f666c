/*
 * Fetches a room's authoritative board state for the given game and applies it; a thrown fetch
 * applies nothing.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.games.GameId

internal suspend fun refreshAuthoritativeBoardState(
    gameId: GameId,
    viewModel: AppViewModel,
    roomId: String,
    previousMatchId: String?,
) {
    // History resets only if a previous match id exists and differs from the fetched one: 'a' then
    // 'b' resets, and null never does.
    runCatching {
        when (gameId) {
            GameId.REVERSI -> viewModel.roomSessionService.getAuthoritativeReversiState(roomId)
            GameId.GOMOKU -> viewModel.roomSessionService.getAuthoritativeGomokuState(roomId)
            GameId.XIANGQI -> viewModel.roomSessionService.getAuthoritativeXiangqiState(roomId)
        }
    }.onSuccess { authoritativeState ->
        viewModel.applyAuthoritativeBoardState(
            boardState = authoritativeState,
            resetHistory = previousMatchId != null &&
                previousMatchId != authoritativeState.snapshot.matchId,
        )
    }
}

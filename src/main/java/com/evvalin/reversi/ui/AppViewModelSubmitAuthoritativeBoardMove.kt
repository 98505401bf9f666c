/*
 * Sends a Reversi or Gomoku move to the room server by the cell's label and applies the board it
 * answers with. Errors, including an unsupported game, end up in the room failure status.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.online.SubmitAuthoritativeReversiMoveRequest

internal suspend fun AppViewModel.submitAuthoritativeBoardMove(
    localState: LocalMultiplayerUiState,
    move: CellCoordinate,
) {
    runCatching {
        when (localState.gameId) {
            // Reversi and Gomoku share the same request shape and differ only in the endpoint.
            GameId.REVERSI -> roomSessionService.submitAuthoritativeReversiMove(
                roomId = localState.roomId.orEmpty(),
                request = SubmitAuthoritativeReversiMoveRequest(
                    sessionId = localState.sessionId.orEmpty(),
                    sessionSecret = localState.sessionSecret.orEmpty(),
                    coordinate = move.label,
                ),
            )

            GameId.GOMOKU -> roomSessionService.submitAuthoritativeGomokuMove(
                roomId = localState.roomId.orEmpty(),
                request = SubmitAuthoritativeReversiMoveRequest(
                    sessionId = localState.sessionId.orEmpty(),
                    sessionSecret = localState.sessionSecret.orEmpty(),
                    coordinate = move.label,
                ),
            )

            else -> throw NoWhenBranchMatchedException()
        }
    }.onSuccess { response ->
        applyAuthoritativeBoardState(response)
    }.onFailure { cause ->
        handleRoomOperationFailure(AppText.string(R.string.lit_appviewmodel_113), cause)
    }
}

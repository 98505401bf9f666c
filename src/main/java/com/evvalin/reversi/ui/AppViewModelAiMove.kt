/*
 * Picks the AI's single-player move. Xiangqi uses its engine with a filter that drops illegal and
 * repeating moves; other games ask their rules.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.game.XiangqiEngine
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameRules

internal fun AppViewModel.aiMove(state: GameUiState, rules: GameRules): GameMove? {
    if (state.gameId == GameId.XIANGQI) {
        // The filter lets the engine skip moves that playMove would not accept for a legal reason.
        return XiangqiEngine.chooseAiMove(
            board = state.board,
            player = state.aiDisc,
            difficulty = state.aiDifficulty,
            moveFilter = { move -> isAllowedAiMove(rules, state, move) },
        )
    }
    return rules.chooseAiMove(
        board = state.board,
        player = state.aiDisc,
        difficulty = state.aiDifficulty,
    )
}

// A move is allowed only if it is legal and does not lead to a repeated position.
private fun AppViewModel.isAllowedAiMove(
    rules: GameRules,
    state: GameUiState,
    move: GameMove,
): Boolean {
    // A move the rules refuse is dropped before the repetition check.
    val result = rules.applyMove(state.board, state.aiDisc, move) ?: return false
    return repeatedPositionKind(
        gameId = state.gameId,
        positionHistory = state.positionHistory,
        board = result.board,
        nextTurn = result.nextTurn,
    ) == null
}

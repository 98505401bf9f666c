/*
 * Holds everything a game screen shows as one immutable value: the board, whose turn it is, the
 * score, the player and AI sides, the AI difficulty, status texts, history lists, result dialog
 * flags, and move selection and focus. Because it is a data class, it is changed by copy() with
 * new field values rather than mutated in place.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.ScoreSummary
import com.evvalin.reversi.games.AiDifficulty
import com.evvalin.reversi.games.GameId
import com.evvalin.reversi.games.GameModules
import com.evvalin.reversi.games.GameRuleRegistry

/**
 * Each default is computed again whenever the constructor runs without that argument, using the
 * rules of whatever GameModules.current() returns at that moment. Passing a different board does
 * not recompute score or legalMoves, so callers must supply matching values for those.
 */
data class GameUiState(
    val gameId: GameId = GameModules.current().id,
    val board: List<List<BoardPiece?>> = GameRuleRegistry.from(GameModules.current().id).initialBoard(),
    val currentTurn: Disc = GameRuleRegistry.from(GameModules.current().id).firstTurn,
    val score: ScoreSummary = GameRuleRegistry.from(GameModules.current().id).score(
        GameRuleRegistry.from(GameModules.current().id).initialBoard()
    ),
    val playerDisc: Disc = Disc.BLACK,
    val aiDisc: Disc = Disc.WHITE,
    val aiParticipantIndex: Int = 1,
    val aiDifficulty: AiDifficulty = AiDifficulty.NORMAL,
    val lastMoveLabel: String = AppText.string(R.string.lit_appviewmodel_001),
    val announcement: String = AppText.string(R.string.lit_appviewmodel_002),
    val aiThinking: Boolean = false,
    val legalMoves: Set<CellCoordinate> = GameRuleRegistry.from(GameModules.current().id).legalMoves(
        GameRuleRegistry.from(GameModules.current().id).initialBoard(),
        GameRuleRegistry.from(GameModules.current().id).firstTurn
    ),
    val gameEnded: Boolean = false,
    val moveHistory: List<String> = emptyList(),
    val resultLabel: String? = null,
    val showResultDialog: Boolean = false,
    val lastMoveCoordinate: CellCoordinate? = null,
    val selectedCoordinate: CellCoordinate? = null,
    val positionHistory: List<String> = emptyList(),
    val legalMoveFocusIndex: Int = 0
)

/*
 * Registers Gomoku with the app by pairing display metadata with a rules object whose operations
 * forward to GomokuEngine, apart from AI move choice, which goes to SimpleGomokuAiEngine. Callers
 * read module for menus, online-room setup and board drawing, and call rules for board state,
 * moves, scoring, hashing, decoding and touch text.
 */
package com.evvalin.reversi.games

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.BoardDimensions
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.game.GomokuEngine
import com.evvalin.reversi.game.SimpleGomokuAiEngine

object GomokuGameDefinition : GameDefinition {
    /**
     * No legal-hint drawables are set here. The move formatter ignores its second and third
     * arguments, so the latest-move text is only the cell label.
     */
    override val module = GameModule(
        id = GameId.GOMOKU,
        title = AppText.string(R.string.game_gomoku_title),
        subtitle = AppText.string(R.string.game_gomoku_subtitle),
        available = true,
        supportsSinglePlayer = true,
        supportsLocalMultiplayer = true,
        onlineRoomConfig = GameOnlineRoomConfig.fixedTwoPlayer(),
        boardAssets = GameBoardAssets(
            normalCellDrawableRes = R.drawable.gomoku_cell,
            highContrastCellDrawableRes = R.drawable.gomoku_cell_high_contrast,
            latestMoveOutlineColorArgb = 0xFF8D4E1F,
        ),
        latestMoveFormatter = { move, _, _ -> move.label },
    )

    override val rules = object : GameRules {
        override val id = GameId.GOMOKU
        // The rules reuse the module's title, so menus and rules show the same string.
        override val title = module.title
        // A fixed 15 by 15 grid, reported to callers alongside the board that
        // GomokuEngine.initialBoard builds.
        override val boardDimensions = BoardDimensions(15, 15)

        override fun initialBoard() = GomokuEngine.initialBoard()
        // The selection argument is dropped, so legal moves depend only on the board and the
        // player.
        override fun legalMoves(board: List<List<BoardPiece?>>, player: Disc, selected: CellCoordinate?) = GomokuEngine.legalMoves(board, player)
        override fun applyMove(board: List<List<BoardPiece?>>, player: Disc, move: GameMove) = GomokuEngine.applyMove(board, player, move)
        override fun score(board: List<List<BoardPiece?>>) = GomokuEngine.score(board)
        override fun winner(board: List<List<BoardPiece?>>) = GomokuEngine.winner(board)
        override fun opponentOf(player: Disc) = GomokuEngine.opponentOf(player)
        override fun boardHash(board: List<List<BoardPiece?>>) = GomokuEngine.boardHash(board)
        override fun decodeBoard(encodedBoard: String) = GomokuEngine.decodeBoard(encodedBoard)
        // Only the board, the touched cell and the legal-move set reach the engine, so current
        // turn and selection have no effect on the description.
        override fun touchDescription(
            board: List<List<BoardPiece?>>,
            coordinate: CellCoordinate,
            currentTurn: Disc,
            selected: CellCoordinate?,
            legalMoves: Set<CellCoordinate>,
        ) = GomokuEngine.touchDescription(board, coordinate, legalMoves)

        // Difficulty is passed through unchanged to an AI object kept apart from the rules engine.
        override fun chooseAiMove(board: List<List<BoardPiece?>>, player: Disc, difficulty: AiDifficulty) =
            SimpleGomokuAiEngine.chooseMove(board, player, difficulty)
    }
}

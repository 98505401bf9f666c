/*
 * Registers Reversi by pairing display metadata with a rules object that forwards board setup,
 * legal moves, move application, scoring, hashing, decoding and touch text to ReversiEngine, and
 * AI choice to SimpleAiEngine. The one rule worked out here is the winner, which is derived from
 * score, so it follows whatever counting ReversiEngine.score does.
 */
package com.evvalin.reversi.games

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.BoardDimensions
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.game.ReversiEngine
import com.evvalin.reversi.game.SimpleAiEngine

object ReversiGameDefinition : GameDefinition {
    /**
     * Legal-hint drawables are supplied for marking legal cells. The move formatter puts the cell
     * label and the flip count, its third argument, into a localized string, ignoring the second
     * argument.
     */
    override val module = GameModule(
        id = GameId.REVERSI,
        title = AppText.string(R.string.game_reversi_title),
        subtitle = AppText.string(R.string.game_reversi_subtitle),
        available = true,
        supportsSinglePlayer = true,
        supportsLocalMultiplayer = true,
        onlineRoomConfig = GameOnlineRoomConfig.fixedTwoPlayer(),
        boardAssets = GameBoardAssets(
            normalCellDrawableRes = R.drawable.reversi_cell,
            highContrastCellDrawableRes = R.drawable.reversi_cell_high_contrast,
            legalHintCellDrawableRes = R.drawable.reversi_cell_hint,
            legalHintHighContrastCellDrawableRes = R.drawable.reversi_cell_hint_high_contrast,
            latestMoveOutlineColorArgb = 0xFFFFD54F,
        ),
        latestMoveFormatter = { move, _, flips ->
            AppText.string(R.string.move_reversi_flip_count, move.label, flips)
        },
    )

    override val rules = object : GameRules {
        override val id = GameId.REVERSI
        override val title = module.title
        // Standard 8 by 8 grid, reported separately from the engine's initial board.
        override val boardDimensions = BoardDimensions(8, 8)

        override fun initialBoard() = ReversiEngine.initialBoard()
        // The selection argument is ignored, so legal moves depend on board and player only.
        override fun legalMoves(board: List<List<BoardPiece?>>, player: Disc, selected: CellCoordinate?) = ReversiEngine.legalMoves(board, player)
        override fun applyMove(board: List<List<BoardPiece?>>, player: Disc, move: GameMove) = ReversiEngine.applyMove(board, player, move)
        override fun score(board: List<List<BoardPiece?>>) = ReversiEngine.score(board)
        override fun boardHash(board: List<List<BoardPiece?>>) = ReversiEngine.boardHash(board)
        override fun decodeBoard(encodedBoard: String) = ReversiEngine.decodeBoard(encodedBoard)
        // Current turn is forwarded to the engine, while the selected cell is dropped.
        override fun touchDescription(
            board: List<List<BoardPiece?>>,
            coordinate: CellCoordinate,
            currentTurn: Disc,
            selected: CellCoordinate?,
            legalMoves: Set<CellCoordinate>,
        ) = ReversiEngine.touchDescription(board, coordinate, currentTurn, legalMoves)

        // Difficulty reaches SimpleAiEngine unchanged.
        override fun chooseAiMove(board: List<List<BoardPiece?>>, player: Disc, difficulty: AiDifficulty) =
            SimpleAiEngine.chooseMove(board, player, difficulty)
        override fun opponentOf(player: Disc) = ReversiEngine.opponentOf(player)
        // Decides by disc count alone. For a score of 34 black to 30 white it returns BLACK; on a
        // 32 to 32 tie it returns null, so null means neither side leads.
        override fun winner(board: List<List<BoardPiece?>>): Disc? {
            val score = score(board)
            return when {
                score.black > score.white -> Disc.BLACK
                score.white > score.black -> Disc.WHITE
                else -> null
            }
        }
    }
}

/*
 * Registers Xiangqi by pairing display metadata with a rules object that forwards everything to
 * XiangqiEngine, including tap handling, legal moves and AI choice. Moves here involve a selected
 * cell: onCellTapped, legalMoves and touchDescription receive the current selection, and the move
 * formatter can show both an origin and a destination. The WHITE disc is labeled as the red side
 * and takes the first turn, overriding the default firstTurn.
 */
package com.evvalin.reversi.games

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.BoardDimensions
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.game.XiangqiEngine

object XiangqiGameDefinition : GameDefinition {
    /**
     * Both normal and legal-hint drawables are given, in standard and high-contrast forms.
     */
    override val module = GameModule(
        id = GameId.XIANGQI,
        title = AppText.string(R.string.game_xiangqi_title),
        subtitle = AppText.string(R.string.game_xiangqi_subtitle),
        available = true,
        supportsSinglePlayer = true,
        supportsLocalMultiplayer = true,
        onlineRoomConfig = GameOnlineRoomConfig.fixedTwoPlayer(),
        boardAssets = GameBoardAssets(
            normalCellDrawableRes = R.drawable.xiangqi_cell,
            highContrastCellDrawableRes = R.drawable.xiangqi_cell_high_contrast,
            legalHintCellDrawableRes = R.drawable.xiangqi_cell_hint,
            legalHintHighContrastCellDrawableRes = R.drawable.xiangqi_cell_hint_high_contrast,
            latestMoveOutlineColorArgb = 0xFFE35D17,
        ),
        latestMoveFormatter = { move, from, _ ->
            if (from != null) {
                // With a known origin the text joins the from and to labels in a localized
                // pattern; the third formatter argument is unused.
                AppText.string(R.string.move_from_to, from.label, move.label)
            } else {
                // Without an origin only the destination label is shown.
                move.label
            }
        },
    )

    override val rules = object : GameRules {
        override val id = GameId.XIANGQI
        override val title = module.title
        // Non-square board of 10 by 9.
        override val boardDimensions = BoardDimensions(10, 9)
        // WHITE moves first; the side labels below name WHITE as red.
        override val firstTurn = Disc.WHITE

        override fun initialBoard() = XiangqiEngine.initialBoard()
        // Unlike a single-placement game, the current selection is passed, so the legal set can
        // depend on which piece is chosen.
        override fun legalMoves(board: List<List<BoardPiece?>>, player: Disc, selected: CellCoordinate?) =
            XiangqiEngine.legalMoves(board, player, selected)

        override fun applyMove(board: List<List<BoardPiece?>>, player: Disc, move: GameMove) =
            XiangqiEngine.applyMove(board, player, move)

        // Tap handling is delegated to the engine with the current selection passed along.
        override fun onCellTapped(
            board: List<List<BoardPiece?>>,
            player: Disc,
            coordinate: CellCoordinate,
            selected: CellCoordinate?,
        ) = XiangqiEngine.onCellTapped(board, player, coordinate, selected)

        override fun score(board: List<List<BoardPiece?>>) =
            XiangqiEngine.score(board)
        override fun winner(board: List<List<BoardPiece?>>) =
            XiangqiEngine.winner(board)
        override fun opponentOf(player: Disc) =
            XiangqiEngine.opponentOf(player)
        override fun boardHash(board: List<List<BoardPiece?>>) =
            XiangqiEngine.boardHash(board)

        override fun decodeBoard(encodedBoard: String) =
            XiangqiEngine.decodeBoard(encodedBoard)

        // The selected cell is forwarded but the current turn is not.
        override fun touchDescription(
            board: List<List<BoardPiece?>>,
            coordinate: CellCoordinate,
            currentTurn: Disc,
            selected: CellCoordinate?,
            legalMoves: Set<CellCoordinate>,
        ) = XiangqiEngine.touchDescription(board, coordinate, selected, legalMoves)

        // XiangqiEngine supplies AI move choice as well as the rules, with difficulty passed
        // unchanged.
        override fun chooseAiMove(board: List<List<BoardPiece?>>, player: Disc, difficulty: AiDifficulty) =
            XiangqiEngine.chooseAiMove(board, player, difficulty)

        // Side names are overridden so WHITE reads as red in short labels.
        override fun sideShortLabel(disc: Disc): String = when (disc) {
            Disc.BLACK -> AppText.string(R.string.disc_black_short)
            Disc.WHITE -> AppText.string(R.string.disc_red_short)
            // With no side, the short label is an empty string.
            Disc.EMPTY -> ""
        }

        // Full side names, again showing WHITE as red.
        override fun sideLabel(disc: Disc): String = when (disc) {
            Disc.BLACK -> AppText.string(R.string.disc_black_side)
            Disc.WHITE -> AppText.string(R.string.disc_red_side)
            // The EMPTY case returns the game-finished label rather than a side name.
            Disc.EMPTY -> AppText.string(R.string.game_finished_label)
        }
    }
}

/*
 * Defines what every playable game supplies: setup, legal moves, move application, winner,
 * scoring, AI choice and board encoding. It also gives shared defaults for tap handling, first
 * turn and side labels. The board is passed as rows of nullable pieces. Tap handling is built on
 * legalMoves and passes the current selection through as the move's origin.
 */
package com.evvalin.reversi.games

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.game.BoardDimensions
import com.evvalin.reversi.game.BoardPiece
import com.evvalin.reversi.game.CellCoordinate
import com.evvalin.reversi.game.CellTapResult
import com.evvalin.reversi.game.Disc
import com.evvalin.reversi.game.GameMove
import com.evvalin.reversi.game.MoveResult
import com.evvalin.reversi.game.ScoreSummary

interface GameRules {
    val id: GameId
    val title: String
    val boardDimensions: BoardDimensions

    fun initialBoard(): List<List<BoardPiece?>>

    fun opponentOf(player: Disc): Disc

    fun legalMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
        selected: CellCoordinate? = null
    ): Set<CellCoordinate>

    fun applyMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: GameMove
    ): MoveResult?

    fun winner(board: List<List<BoardPiece?>>): Disc?

    fun score(board: List<List<BoardPiece?>>): ScoreSummary

    fun chooseAiMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty
    ): GameMove?

    // A tap on a legal target plays it; any other tap keeps the selection and shows its legal moves.
    fun onCellTapped(
        board: List<List<BoardPiece?>>,
        player: Disc,
        coordinate: CellCoordinate,
        selected: CellCoordinate? = null
    ): CellTapResult {
        // The selection is passed through, so the set of legal targets may depend on which cell is
        // selected.
        val moves = legalMoves(board, player, selected)
        if (coordinate in moves) {
            // Playing clears the selection and highlights; the move's origin is the selected cell,
            // or null when nothing was selected.
            return CellTapResult(null, emptySet(), GameMove(coordinate, selected))
        }
        return CellTapResult(selected, moves)
    }

    fun boardHash(board: List<List<BoardPiece?>>): String

    /**
     * By default the encoded form is the hash itself, so an implementation that keeps this default
     * must have decodeBoard accept boardHash output.
     */
    fun encodeBoard(board: List<List<BoardPiece?>>): String = boardHash(board)

    fun decodeBoard(encodedBoard: String): List<List<BoardPiece?>>?

    fun touchDescription(
        board: List<List<BoardPiece?>>,
        coordinate: CellCoordinate,
        currentTurn: Disc,
        selected: CellCoordinate? = null,
        legalMoves: Set<CellCoordinate> = emptySet()
    ): String

    val firstTurn: Disc
        get() = Disc.BLACK

    /**
     * Uses the row count only, so on a non-square board it does not give the column count.
     */
    val boardSize: Int
        get() = boardDimensions.rows

    fun sideShortLabel(disc: Disc): String = when (disc) {
        Disc.BLACK -> AppText.string(R.string.disc_black_short)
        Disc.WHITE -> AppText.string(R.string.disc_white_short)
        // EMPTY has no short label, while its full label reads as the finished-game text.
        Disc.EMPTY -> ""
    }

    fun sideLabel(disc: Disc): String = when (disc) {
        Disc.BLACK -> AppText.string(R.string.disc_black_side)
        Disc.WHITE -> AppText.string(R.string.disc_white_side)
        Disc.EMPTY -> AppText.string(R.string.game_finished_label)
    }
}

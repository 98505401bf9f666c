/*
 * Plays five-in-a-row on a 15×15 grid, where each board is a list of rows holding nullable pieces.
 * Callers' boards are never changed: applyMove copies the grid, places one stone and returns the
 * new board in a MoveResult. winner checks every stone along four axes using countConnected and
 * countDirection. legalMoves and applyMove both call winner, so no moves are offered after a win.
 * boardHash and decodeBoard turn a board into a 225-character B/W/E string and back.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R

object GomokuEngine {
    private const val boardSize = 15
    private val blackStone = BoardPiece(owner = Disc.BLACK, kind = PieceKind.GOMOKU_STONE)
    private val whiteStone = BoardPiece(owner = Disc.WHITE, kind = PieceKind.GOMOKU_STONE)
    /**
     * Only four axes are listed because countConnected also walks each negated delta, which covers
     * all eight neighbours.
     */
    private val directions = listOf(1 to 0, 0 to 1, 1 to 1, 1 to -1)

    fun initialBoard(): List<List<BoardPiece?>> = List(boardSize) { List(boardSize) { null } }

    fun legalMoves(board: List<List<BoardPiece?>>, player: Disc): Set<CellCoordinate> {
        // EMPTY never gets moves, and a board that already has a winner gives none. Otherwise
        // every empty cell is legal, with no adjacency rule.
        if (player == Disc.EMPTY || winner(board) != null) return emptySet()
        val moves = mutableSetOf<CellCoordinate>()
        board.forEachIndexed { row, cells ->
            cells.forEachIndexed { column, piece ->
                if (piece == null) {
                    moves += CellCoordinate(row, column)
                }
            }
        }
        return moves
    }

    fun applyMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: GameMove,
    ): MoveResult? {
        if (player == Disc.EMPTY) return null
        // A null result means the move is rejected: either the target is off the board or the cell
        // is already taken.
        if (move.to.row !in 0 until boardSize || move.to.column !in 0 until boardSize) return null
        if (board[move.to.row][move.to.column] != null) return null

        // Each row is copied so the caller's board stays untouched, then the rows are frozen back
        // into read-only lists.
        val newBoard = board.map { it.toMutableList() }.toMutableList()
        newBoard[move.to.row][move.to.column] = pieceFor(player)
        val frozen = newBoard.map { it.toList() }
        // A full board with no five in a row is a draw, and nextTurn becomes EMPTY in that case as
        // well.
        val gameEnded = winner(frozen) != null || frozen.flatten().all { it != null }

        return MoveResult(
            board = frozen,
            nextTurn = if (gameEnded) Disc.EMPTY else opponentOf(player),
            flippedCount = 0,
            skippedTurn = false,
            gameEnded = gameEnded,
            move = move,
        )
    }

    /**
     * Counts stones by owner; cells with no owner count for neither side.
     */
    fun score(board: List<List<BoardPiece?>>): ScoreSummary {
        var black = 0
        var white = 0
        board.flatten().forEach { piece ->
            when (piece?.owner) {
                Disc.BLACK -> black += 1
                Disc.WHITE -> white += 1
                else -> Unit
            }
        }
        return ScoreSummary(black = black, white = white)
    }

    /**
     * Scans row by row and returns the first owner found. Runs longer than five also win because
     * the test is >= 5.
     */
    fun winner(board: List<List<BoardPiece?>>): Disc? {
        for (row in board.indices) {
            for (column in board[row].indices) {
                val owner = board[row][column]?.owner ?: continue
                directions.forEach { (rowDelta, columnDelta) ->
                    if (countConnected(board, row, column, owner, rowDelta, columnDelta) >= 5) {
                        return owner
                    }
                }
            }
        }
        return null
    }

    fun opponentOf(player: Disc): Disc =
        when (player) {
            Disc.BLACK -> Disc.WHITE
            Disc.WHITE -> Disc.BLACK
            Disc.EMPTY -> Disc.EMPTY
        }

    /**
     * Writes one character per cell in row-major order. Any cell whose owner is not BLACK or WHITE
     * becomes E.
     */
    fun boardHash(board: List<List<BoardPiece?>>): String =
        board.flatten().joinToString(separator = "") { piece ->
            when (piece?.owner) {
                Disc.BLACK -> "B"
                Disc.WHITE -> "W"
                else -> "E"
            }
        }

    fun decodeBoard(encodedBoard: String): List<List<BoardPiece?>>? {
        // Returns null for any length other than 225 or any character besides B, W and E. The
        // return inside map exits decodeBoard itself.
        if (encodedBoard.length != boardSize * boardSize) return null
        val flat = encodedBoard.map { symbol ->
            when (symbol) {
                'B' -> blackStone
                'W' -> whiteStone
                'E' -> null
                else -> return null
            }
        }
        // Rebuilds rows from the flat index row*15+column; for example, row 2, column 3 reads
        // index 33.
        return List(boardSize) { row ->
            List(boardSize) { column -> flat[(row * boardSize) + column] }
        }
    }

    fun touchDescription(
        board: List<List<BoardPiece?>>,
        coordinate: CellCoordinate,
        legalMoves: Set<CellCoordinate> = emptySet(),
    ): String {
        val piece = board[coordinate.row][coordinate.column]
        // An empty legalMoves set means no restriction, so every empty cell counts as touchable.
        // Occupied cells ignore the set.
        val isTouchable = legalMoves.isEmpty() || coordinate in legalMoves
        return when (piece?.owner) {
            Disc.BLACK -> AppText.string(R.string.auto_gomokuengine_001, coordinate.label)
            Disc.WHITE -> AppText.string(R.string.auto_gomokuengine_002, coordinate.label)
            else ->
                if (isTouchable) {
                    AppText.string(R.string.auto_gomokuengine_003, coordinate.label)
                } else {
                    AppText.string(R.string.auto_gomokuengine_004, coordinate.label)
                }
        }
    }

    /**
     * Adds the stone itself to the runs in both directions. For stones in columns 3 to 7 of one
     * row, starting at column 5 gives 1+2+2 = 5.
     */
    private fun countConnected(
        board: List<List<BoardPiece?>>,
        row: Int,
        column: Int,
        disc: Disc,
        rowDelta: Int,
        columnDelta: Int,
    ): Int =
        1 + countDirection(board, row, column, disc, rowDelta, columnDelta) +
            countDirection(board, row, column, disc, -rowDelta, -columnDelta)

    private fun countDirection(
        board: List<List<BoardPiece?>>,
        row: Int,
        column: Int,
        disc: Disc,
        rowDelta: Int,
        columnDelta: Int,
    ): Int {
        var count = 0
        var currentRow = row + rowDelta
        var currentColumn = column + columnDelta
        // The bounds check runs before indexing, so each walk stops at the edge or at the first
        // cell not owned by disc.
        while (currentRow in 0 until boardSize &&
            currentColumn in 0 until boardSize &&
            board[currentRow][currentColumn]?.owner == disc
        ) {
            count += 1
            currentRow += rowDelta
            currentColumn += columnDelta
        }
        return count
    }

    /**
     * Any player other than BLACK gets the white stone, but applyMove rejects EMPTY before this is
     * called.
     */
    private fun pieceFor(player: Disc): BoardPiece =
        if (player == Disc.BLACK) blackStone else whiteStone
}

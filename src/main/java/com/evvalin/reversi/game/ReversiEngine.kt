/*
 * Implements Reversi rules on an 8x8 grid of nullable pieces, where null is an empty square, and
 * returns read-only copies rather than changing its input. The rules all rest on capturedDiscs,
 * which walks eight directions from an empty square and collects the opponent discs it brackets.
 * legalMoves keeps the squares with a non-empty result, applyMove copies the board and flips that
 * result, and touchDescription uses it to label a square. boardHash turns a board into a
 * 64-character B/W/E string and decodeBoard turns it back. No state is kept between calls.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R

object ReversiEngine {
    /**
     * Side length, so the encoding used by boardHash and decodeBoard is boardSize * boardSize = 64
     * characters.
     */
    private const val boardSize: Int = 8
    /**
     * One stone instance per colour is reused, so every square of the same colour holds the same
     * object.
     */
    private val blackStone = BoardPiece(Disc.BLACK, PieceKind.REVERSI_STONE)
    private val whiteStone = BoardPiece(Disc.WHITE, PieceKind.REVERSI_STONE)
    /**
     * The eight (row, column) steps to neighbouring squares, covering orthogonal and diagonal
     * lines.
     */
    private val directions = listOf(
        -1 to -1,
        -1 to 0,
        -1 to 1,
        0 to -1,
        0 to 1,
        1 to -1,
        1 to 0,
        1 to 1
    )

    fun initialBoard(): List<List<BoardPiece?>> {
        val board = MutableList(boardSize) { MutableList<BoardPiece?>(boardSize) { null } }
        // Same colours sit on the diagonals, which gives black four legal moves at the start.
        board[3][3] = whiteStone
        board[3][4] = blackStone
        board[4][3] = blackStone
        board[4][4] = whiteStone
        // Rows are copied to read-only lists so callers can't change the board through the
        // returned value.
        return board.map { it.toList() }
    }

    /**
     * Tests all 64 squares with capturedDiscs, so a square is legal only if it is empty and flips
     * at least one disc. An empty result is what applyMove uses to detect a pass.
     */
    fun legalMoves(board: List<List<BoardPiece?>>, player: Disc): Set<CellCoordinate> {
        if (player == Disc.EMPTY) return emptySet()
        return buildSet {
            for (row in 0 until boardSize) {
                for (col in 0 until boardSize) {
                    val coordinate = CellCoordinate(row, col)
                    if (capturedDiscs(board, player, coordinate).isNotEmpty()) {
                        add(coordinate)
                    }
                }
            }
        }
    }

    /**
     * Returns null when move.to flips nothing (the square is occupied or nothing is bracketed), so
     * callers must treat null as an illegal move.
     */
    fun applyMove(board: List<List<BoardPiece?>>, player: Disc, move: GameMove): MoveResult? {
        val coordinate = move.to
        val captured = capturedDiscs(board, player, coordinate)
        if (captured.isEmpty()) return null

        // Works on a mutable copy, so the input board stays unchanged.
        val nextBoard = board.map { it.toMutableList() }
        nextBoard[coordinate.row][coordinate.column] = pieceFor(player)
        captured.forEach { nextBoard[it.row][it.column] = pieceFor(player) }

        // If the opponent can't move but player can, player moves again and skippedTurn is true.
        // If neither side can move, gameEnded is true and nextTurn is still the opponent.
        val nextPlayer = opponentOf(player)
        val nextMoves = legalMoves(nextBoard, nextPlayer)
        val playerMoves = legalMoves(nextBoard, player)
        val passTurn = nextMoves.isEmpty() && playerMoves.isNotEmpty()
        val resolvedNext = if (passTurn) player else nextPlayer
        val gameOver = nextMoves.isEmpty() && playerMoves.isEmpty()
        val finalBoard = nextBoard.map { it.toList() }

        // flippedCount leaves out the placed disc: black at (2,3) on the opening board flips only
        // (3,3), giving flippedCount 1 and a score of 4 to 1.
        return MoveResult(
            board = finalBoard,
            nextTurn = resolvedNext,
            flippedCount = captured.size,
            skippedTurn = passTurn,
            gameEnded = gameOver,
            move = move
        )
    }

    /**
     * Counts discs by owner, and squares that are null or owned by EMPTY add to neither total.
     */
    fun score(board: List<List<BoardPiece?>>): ScoreSummary {
        var black = 0
        var white = 0
        board.flatten().forEach {
            when (it?.owner) {
                Disc.BLACK -> black += 1
                Disc.WHITE -> white += 1
                else -> Unit
            }
        }
        return ScoreSummary(black, white)
    }

    /**
     * Row-major with one character per square, so the opening board gives 27 E, "WB", 6 E, "BW"
     * and 27 E. Piece kind is dropped, which makes decodeBoard its inverse only for plain stones.
     */
    fun boardHash(board: List<List<BoardPiece?>>): String =
        board.flatten().joinToString(separator = "") {
            when (it?.owner) {
                Disc.BLACK -> "B"
                Disc.WHITE -> "W"
                else -> "E"
            }
        }

    fun decodeBoard(encodedBoard: String): List<List<BoardPiece?>>? {
        // Rejects any string whose length isn't 64 before indexing into it.
        if (encodedBoard.length != boardSize * boardSize) return null
        // map is inline, so the return in the else branch exits decodeBoard with null at the first
        // character other than B, W or E.
        val flat = encodedBoard.map { char ->
            when (char) {
                'B' -> blackStone
                'W' -> whiteStone
                'E' -> null
                else -> return null
            }
        }
        // Reads the flat list at row * 8 + col, which matches the order boardHash writes.
        return List(boardSize) { row ->
            List(boardSize) { col ->
                flat[(row * boardSize) + col]
            }
        }
    }

    /**
     * EMPTY maps to itself, so a caller with no side to move gets no opponent.
     */
    fun opponentOf(player: Disc): Disc = when (player) {
        Disc.BLACK -> Disc.WHITE
        Disc.WHITE -> Disc.BLACK
        Disc.EMPTY -> Disc.EMPTY
    }

    /**
     * Legality is checked before occupancy, so a playable empty square is announced as a move
     * rather than with the empty-square text.
     */
    fun touchDescription(
        board: List<List<BoardPiece?>>,
        coordinate: CellCoordinate,
        currentTurn: Disc,
        legalMoves: Set<CellCoordinate> = emptySet()
    ): String {
        val piece = board[coordinate.row][coordinate.column]
        // An empty legalMoves means none were supplied, so legality is recomputed with
        // capturedDiscs. A real but empty set gives the same answer, because every square then
        // captures nothing.
        val isLegal = legalMoves.takeIf { it.isNotEmpty() }?.contains(coordinate)
            ?: capturedDiscs(board, currentTurn, coordinate).isNotEmpty()
        return when {
            isLegal -> AppText.string(R.string.auto_reversiengine_001, coordinate.label)
            piece?.owner == Disc.BLACK -> AppText.string(R.string.auto_reversiengine_002, coordinate.label)
            piece?.owner == Disc.WHITE -> AppText.string(R.string.auto_reversiengine_003, coordinate.label)
            else -> AppText.string(R.string.auto_reversiengine_004, coordinate.label)
        }
    }

    /**
     * Collects the opponent discs flipped by placing player at move across all eight directions,
     * and returns an empty list if the square is taken. For example, black at (2,3) on the opening
     * board walks down over white (3,3) to black (4,3) and yields [(3,3)].
     */
    private fun capturedDiscs(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: CellCoordinate
    ): List<CellCoordinate> {
        if (board[move.row][move.column] != null) return emptyList()
        val opponent = opponentOf(player)
        val allCaptured = mutableListOf<CellCoordinate>()
        directions.forEach { (rowStep, colStep) ->
            val line = mutableListOf<CellCoordinate>()
            var row = move.row + rowStep
            var col = move.column + colStep
            // Each ray gathers consecutive opponent discs until it leaves the board, meets an
            // empty square, or reaches one of player's own discs.
            while (row in 0 until boardSize && col in 0 until boardSize) {
                val owner = board[row][col]?.owner
                when (owner) {
                    opponent -> {
                        line.add(CellCoordinate(row, col))
                        row += rowStep
                        col += colStep
                    }

                    // Only a run closed by player's own disc is kept. An own disc directly
                    // adjacent (an empty run) or a run ending at an edge or a gap captures
                    // nothing.
                    player -> {
                        if (line.isNotEmpty()) {
                            allCaptured.addAll(line)
                        }
                        break
                    }

                    else -> break
                }
            }
        }
        return allCaptured
    }

    /**
     * Returns one of the shared stone instances, so no new piece is created per move.
     */
    private fun pieceFor(player: Disc): BoardPiece = if (player == Disc.BLACK) blackStone else whiteStone
}

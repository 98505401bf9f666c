/*
 * Implements a Xiangqi rules engine and computer opponent on a 10-by-9 grid of nullable pieces,
 * with Disc.BLACK starting on row 0 and Disc.WHITE (red) on row 9. Move generation runs from the
 * per-piece generators through legalDestinations, which plays each candidate on a copied board
 * with movePiece and drops any move that leaves the mover's own general attacked according to
 * isInCheck. applyMove, winner and the tap and touch helpers build on that legality check to drive
 * a game turn by turn. chooseAiMove first takes an immediate win or a forced defence, then scores
 * a bounded, priority-ordered list of moves with a static evaluation plus a time-limited negamax
 * search, and finally makes a deterministic pick whose spread depends on difficulty. Boards are
 * never changed in place: every move returns a new read-only board.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.evvalin.reversi.games.AiDifficulty
import kotlin.math.abs

object XiangqiEngine {
    /**
     * Board size. Row indices grow from black's back rank (0) to red's back rank (9), and the
     * river lies between rows 4 and 5.
     */
    private const val rows = 10
    private const val columns = 9

    /**
     * Score for a decided game. Search results subtract or add the ply count, so a mate found
     * sooner scores further from zero than a later one.
     */
    private const val mateScore = 1_000_000

    /**
     * Shared piece values used by initialBoard, boardHash and decodeBoard, so that encoding and
     * decoding map one-to-one onto these fourteen pieces.
     */
    private val blackGeneral = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_GENERAL)
    private val blackAdvisor = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_ADVISOR)
    private val blackElephant = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_ELEPHANT)
    private val blackHorse = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_HORSE)
    private val blackRook = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_ROOK)
    private val blackCannon = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_CANNON)
    private val blackSoldier = BoardPiece(Disc.BLACK, PieceKind.XIANGQI_SOLDIER)
    private val redGeneral = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_GENERAL)
    private val redAdvisor = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_ADVISOR)
    private val redElephant = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_ELEPHANT)
    private val redHorse = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_HORSE)
    private val redRook = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_ROOK)
    private val redCannon = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_CANNON)
    private val redSoldier = BoardPiece(Disc.WHITE, PieceKind.XIANGQI_SOLDIER)

    /**
     * Search limits resolved for one board and difficulty: root depth counting the move being
     * scored, how many root moves get scored, how many replies each inner search node tries, the
     * divisor that damps the search result, and the wall-clock budget.
     */
    private data class AiProfile(
        val searchDepth: Int,
        val candidateLimit: Int,
        val searchWidth: Int,
        val searchWeightDivisor: Int,
        val timeBudgetMillis: Long,
    )

    /**
     * Exposed form of the same limits, produced by difficultyProfile and copied field for field
     * into AiProfile by aiProfile.
     */
    data class XiangqiDifficultyProfile(
        val searchDepth: Int,
        val candidateLimit: Int,
        val searchWidth: Int,
        val searchWeightDivisor: Int,
        val timeBudgetMillis: Long,
    )

    /**
     * Builds the standard opening position on a fresh mutable grid, with black pieces on rows 0, 2
     * and 3 and the mirrored red pieces on rows 9, 7 and 6.
     */
    fun initialBoard(): List<List<BoardPiece?>> {
        val board = MutableList(rows) { MutableList<BoardPiece?>(columns) { null } }
        board[0][0] = blackRook
        board[0][1] = blackHorse
        board[0][2] = blackElephant
        board[0][3] = blackAdvisor
        board[0][4] = blackGeneral
        board[0][5] = blackAdvisor
        board[0][6] = blackElephant
        board[0][7] = blackHorse
        board[0][8] = blackRook
        board[2][1] = blackCannon
        board[2][7] = blackCannon
        board[3][0] = blackSoldier
        board[3][2] = blackSoldier
        board[3][4] = blackSoldier
        board[3][6] = blackSoldier
        board[3][8] = blackSoldier

        board[9][0] = redRook
        board[9][1] = redHorse
        board[9][2] = redElephant
        board[9][3] = redAdvisor
        board[9][4] = redGeneral
        board[9][5] = redAdvisor
        board[9][6] = redElephant
        board[9][7] = redHorse
        board[9][8] = redRook
        board[7][1] = redCannon
        board[7][7] = redCannon
        board[6][0] = redSoldier
        board[6][2] = redSoldier
        board[6][4] = redSoldier
        board[6][6] = redSoldier
        board[6][8] = redSoldier
        // Each row is copied into a read-only list, so callers cannot reach the mutable grid.
        return board.map { it.toList() }
    }

    /**
     * With a selected cell, returns that piece's legal destinations. Without one, returns every
     * cell holding one of the player's pieces that has at least one legal destination, in
     * row-major order. Both forms are empty for Disc.EMPTY, once winner reports a result, or when
     * the selected cell is empty or holds an opponent's piece.
     */
    fun legalMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
        selected: CellCoordinate? = null,
    ): Set<CellCoordinate> {
        // winner also runs full move generation for both sides, so this guard adds a full scan
        // before any other work.
        if (player == Disc.EMPTY || winner(board) != null) return emptySet()
        if (selected != null) {
            val piece = pieceAt(board, selected) ?: return emptySet()
            if (piece.owner != player) return emptySet()
            return legalDestinations(board, selected, piece)
        }

        // A linked set keeps the row-major scan order, so the UI lists pieces top-left first.
        val result = linkedSetOf<CellCoordinate>()
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val coordinate = CellCoordinate(row, column)
                val piece = board[row][column] ?: continue
                if (piece.owner != player) continue
                if (legalDestinations(board, coordinate, piece).isNotEmpty()) {
                    result += coordinate
                }
            }
        }
        return result
    }

    /**
     * Resolves one tap into a selection, a highlight set, an optional move and an optional
     * announcement. The checks run in a fixed order: a move to a legal target of the selection,
     * then taps on the player's own pieces, then anything else. Calling it with an opponent's cell
     * as selected yields an empty selectedMoves set, so that selection can never produce a move.
     */
    fun onCellTapped(
        board: List<List<BoardPiece?>>,
        player: Disc,
        coordinate: CellCoordinate,
        selected: CellCoordinate? = null,
    ): CellTapResult {
        if (player == Disc.EMPTY || winner(board) != null) return CellTapResult()

        val playableCells = legalMoves(board, player)
        val tappedPiece = pieceAt(board, coordinate)
        val selectedPiece = selected?.let { pieceAt(board, it) }
        val selectedMoves = if (selected != null) legalMoves(board, player, selected) else emptySet()

        // This case is tested first, so capturing an enemy piece on a highlighted cell becomes a
        // move instead of falling through to the selection logic.
        if (selected != null && selectedMoves.contains(coordinate)) {
            return CellTapResult(null, emptySet(), GameMove(to = coordinate, from = selected))
        }

        // An own piece that cannot move drops any current selection and shows all playable cells
        // again, instead of selecting a piece that has no targets.
        if (tappedPiece != null && tappedPiece.owner == player) {
            val moves = legalDestinations(board, coordinate, tappedPiece)
            if (moves.isEmpty()) {
                return CellTapResult(null, playableCells)
            }
            // Tapping the already selected piece clears the selection.
            if (selected == coordinate && selectedPiece != null) {
                return CellTapResult(
                    null,
                    playableCells,
                    announcement = AppText.string(R.string.auto_xiangqiengine_001, spokenPieceName(selectedPiece), coordinate.label),
                )
            }
            return CellTapResult(
                coordinate,
                moves,
                announcement = AppText.string(R.string.auto_xiangqiengine_002, spokenPieceName(tappedPiece), coordinate.label),
            )
        }

        // Taps on empty or enemy cells that are not legal targets leave the current selection and
        // its highlights unchanged. With no selection this is an empty result.
        return CellTapResult(selected, selectedMoves)
    }

    /**
     * Checks the move and applies it to a copy of the board. It returns null when the move has no
     * origin, the origin is empty or belongs to the other side, or the destination is not among
     * legalDestinations. Otherwise it returns the new board, the captured piece (or null) and
     * whether the game ended.
     */
    fun applyMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: GameMove,
    ): MoveResult? {
        val from = move.from ?: return null
        val piece = pieceAt(board, from) ?: return null
        if (piece.owner != player) return null
        // Legality is checked again here, so callers such as the AI search can pass any GameMove
        // and rely on a null result for moves that are not allowed.
        if (legalDestinations(board, from, piece).contains(move.to).not()) return null

        val mutable = board.map { it.toMutableList() }.toMutableList()
        val capturedPiece = mutable[move.to.row][move.to.column]
        mutable[from.row][from.column] = null
        mutable[move.to.row][move.to.column] = piece
        val nextBoard = mutable.map { it.toList() }
        val next = opponentOf(player)
        // The end is detected with winner on the new board. When the game is over, the next turn
        // is Disc.EMPTY, and that value makes legalMoves and onCellTapped return empty results.
        val ended = winner(nextBoard) != null
        return MoveResult(
            nextBoard,
            if (ended) Disc.EMPTY else next,
            0,
            false,
            ended,
            move,
            capturedPiece,
        )
    }

    /**
     * Sums pieceValue per side. Each general counts 10_000, so while both generals stand those
     * values cancel in any difference. An empty board gives 0 to 0.
     */
    fun score(board: List<List<BoardPiece?>>): ScoreSummary {
        var black = 0
        var white = 0
        board.flatten().forEach { piece ->
            val value = piece?.let { pieceValue(it.kind) } ?: 0
            when (piece?.owner) {
                Disc.BLACK -> black += value
                Disc.WHITE -> white += value
                else -> Unit
            }
        }
        return ScoreSummary(black = black, white = white)
    }

    /**
     * Counts pieces per side without weighting; an empty square counts for neither side.
     */
    fun remainingPieceCounts(board: List<List<BoardPiece?>>): ScoreSummary {
        var black = 0
        var white = 0
        board.flatten().forEach { piece ->
            when (piece?.owner) {
                Disc.BLACK -> black++
                Disc.WHITE -> white++
                else -> Unit
            }
        }
        return ScoreSummary(black = black, white = white)
    }

    /**
     * Encodes the board as a 90-character row-major string: lowercase letters for black, uppercase
     * for red, '.' for empty. Each cell is compared with equals against the shared piece values,
     * and anything that matches none of them is written as '.'.
     */
    fun boardHash(board: List<List<BoardPiece?>>): String {
        return buildString(rows * columns) {
            board.forEach { row ->
                row.forEach { piece ->
                    append(
                        when (piece) {
                            blackGeneral -> 'k'
                            blackAdvisor -> 'a'
                            blackElephant -> 'e'
                            blackHorse -> 'h'
                            blackRook -> 'r'
                            blackCannon -> 'c'
                            blackSoldier -> 's'
                            redGeneral -> 'K'
                            redAdvisor -> 'A'
                            redElephant -> 'E'
                            redHorse -> 'H'
                            redRook -> 'R'
                            redCannon -> 'C'
                            redSoldier -> 'S'
                            else -> '.'
                        },
                    )
                }
            }
        }
    }

    /**
     * Inverse of boardHash. It returns null for any length other than 90 or for any character
     * outside the fifteen used by the encoding; a non-null result is always a full 10-by-9 board.
     */
    fun decodeBoard(encodedBoard: String): List<List<BoardPiece?>>? {
        if (encodedBoard.length != rows * columns) return null

        val decoded = ArrayList<List<BoardPiece?>>(rows)
        repeat(rows) { row ->
            val rowCells = ArrayList<BoardPiece?>(columns)
            // Cell (row, column) is read from index row * 9 + column; for example, (2, 7) reads
            // character 25.
            repeat(columns) { column ->
                rowCells += when (encodedBoard[row * columns + column]) {
                    '.' -> null
                    'k' -> blackGeneral
                    'a' -> blackAdvisor
                    'e' -> blackElephant
                    'h' -> blackHorse
                    'r' -> blackRook
                    'c' -> blackCannon
                    's' -> blackSoldier
                    'K' -> redGeneral
                    'A' -> redAdvisor
                    'E' -> redElephant
                    'H' -> redHorse
                    'R' -> redRook
                    'C' -> redCannon
                    'S' -> redSoldier
                    else -> return null
                }
            }
            decoded += rowCells
        }
        return decoded
    }

    /**
     * Builds the spoken label for a touched cell. The checks run in order: the selected piece
     * itself, a capture target of the selection, an empty legal target of the selection, then the
     * plain description. legalMoves must be the destination set of the current selection for the
     * middle two cases to apply.
     */
    fun touchDescription(
        board: List<List<BoardPiece?>>,
        coordinate: CellCoordinate,
        selected: CellCoordinate? = null,
        legalMoves: Set<CellCoordinate> = emptySet(),
    ): String {
        val piece = pieceAt(board, coordinate)
        if (selected == coordinate && piece != null) {
            return AppText.string(R.string.auto_xiangqiengine_003, spokenPieceName(piece), coordinate.label)
        }
        if (selected != null && coordinate in legalMoves && piece != null) {
            return AppText.string(R.string.auto_xiangqiengine_004, spokenPieceName(piece), coordinate.label)
        }
        if (selected != null && coordinate in legalMoves) {
            return AppText.string(R.string.auto_xiangqiengine_005, coordinate.label)
        }
        // The plain description joins the spoken piece name and the cell label with a full-width
        // comma. Empty cells use a string resource instead.
        return if (piece != null) "${spokenPieceName(piece)}，${coordinate.label}" else AppText.string(R.string.auto_xiangqiengine_006, coordinate.label)
    }

    /**
     * Picks the computer's move from the player's legal moves after applying moveFilter. It
     * returns null when nothing passes the filter. An immediate win comes first, then a forced
     * block of the opponent's immediate win, then ranked search with a difficulty-based pick.
     */
    fun chooseAiMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty,
        moveFilter: (GameMove) -> Boolean = { true },
    ): GameMove? {
        val moves = allLegalMoves(board, player).filter(moveFilter)
        if (moves.isEmpty()) return null

        // Both shortcut checks run before the clock starts, so their cost is not counted against
        // the search time budget.
        findImmediateWinningMove(board, player, moves)?.let { return it }
        findImmediateDefensiveMove(board, player, moves)?.let { return it }

        // Milliseconds become nanoseconds; for example, HARD's 360 ms budget becomes a deadline
        // 360_000_000 ns from now.
        val deadlineNanos = System.nanoTime() + aiProfile(board, difficulty).timeBudgetMillis * 1_000_000L
        val rankedMoves = rankedAiMoves(board, player, difficulty, moves, deadlineNanos)
        if (rankedMoves.isEmpty()) return null
        return pickMoveForDifficulty(board, player, difficulty, rankedMoves)
    }

    /**
     * Public entry point that ranks every legal move of the player with no filter and no win or
     * defence shortcuts, under the same time budget chooseAiMove uses.
     */
    fun rankedAiMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty,
    ): List<GameMove> {
        val deadlineNanos = System.nanoTime() + aiProfile(board, difficulty).timeBudgetMillis * 1_000_000L
        return rankedAiMoves(board, player, difficulty, allLegalMoves(board, player), deadlineNanos)
    }

    /**
     * Orders moves by movePriority, keeps the top candidateLimit, scores each one with
     * evaluateMove, and returns the scored moves from best to worst. Candidates not reached before
     * the deadline are left out of the result.
     */
    private fun rankedAiMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty,
        moves: List<GameMove>,
        deadlineNanos: Long,
    ): List<GameMove> {
        if (moves.isEmpty()) return emptyList()

        val profile = aiProfile(board, difficulty)
        // Ties in priority go to the destination with the smaller row-major index row * 9 +
        // column; for example, a move to (0, 4) (index 4) comes before one to (1, 0) (index 9).
        val orderedMoves = moves
            .sortedWith(
                compareByDescending<GameMove> { movePriority(board, player, it) }
                    .thenBy { it.to.row * columns + it.to.column },
            )
            .take(profile.candidateLimit)

        val scoredMoves = buildList {
            for (move in orderedMoves) {
                // Once the time budget is spent, stop as soon as at least one move is scored.
                if (System.nanoTime() >= deadlineNanos && isNotEmpty()) break
                add(move to evaluateMove(board, player, move, difficulty, profile, deadlineNanos))
            }
        }
        // With no scored move, the priority order itself is returned, cut to searchWidth.
        if (scoredMoves.isEmpty()) return orderedMoves.take(profile.searchWidth)
        return scoredMoves
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /**
     * Disc.EMPTY maps to itself, so helpers called with no player stay on no player.
     */
    fun opponentOf(player: Disc): Disc = when (player) {
        Disc.BLACK -> Disc.WHITE
        Disc.WHITE -> Disc.BLACK
        Disc.EMPTY -> Disc.EMPTY
    }

    /**
     * Returns the winning side, or null while play continues. A missing general loses at once,
     * with black's general checked first. Otherwise a side with no legal moves loses, black before
     * white. This generates every legal move for both sides, which makes it one of the costliest
     * calls here.
     */
    fun winner(board: List<List<BoardPiece?>>): Disc? {
        val blackGeneralPosition = findGeneral(board, Disc.BLACK)
        val whiteGeneralPosition = findGeneral(board, Disc.WHITE)
        if (blackGeneralPosition == null) return Disc.WHITE
        if (whiteGeneralPosition == null) return Disc.BLACK

        val blackMoves = allLegalMoves(board, Disc.BLACK)
        if (blackMoves.isEmpty()) return Disc.WHITE

        val whiteMoves = allLegalMoves(board, Disc.WHITE)
        if (whiteMoves.isEmpty()) return Disc.BLACK
        return null
    }

    /**
     * Scores one root move from the mover's view. It returns Int.MIN_VALUE if the move is rejected
     * and mateScore if it ends the game. Otherwise it adds the static evaluation of the resulting
     * board, capture, check and centrality bonuses, and subtracts the hanging penalty for the
     * moved piece. A damped negamax result of the opponent's best reply is added when depth and
     * time allow.
     */
    private fun evaluateMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: GameMove,
        difficulty: AiDifficulty,
        profile: AiProfile,
        deadlineNanos: Long,
    ): Int {
        val immediate = applyMove(board, player, move) ?: return Int.MIN_VALUE
        if (immediate.gameEnded) return mateScore

        // A capture counts 22 times the captured piece's value; for example, taking a cannon adds
        // 450 * 22 = 9900.
        val captureBonus = (immediate.capturedPiece?.let { pieceValue(it.kind) } ?: 0) * 22
        val checkBonus = if (isInCheck(immediate.board, opponentOf(player))) 60 else 0
        val centralityBonus = moveCentralityBonus(move.to, player)
        // Penalises leaving the moved piece where the opponent attacks it, scaled by difficulty
        // through hangingPenalty.
        val safetyPenalty = pieceAt(immediate.board, move.to)?.let { piece ->
            hangingPenalty(immediate.board, move.to, piece, opponentOf(player), difficulty)
        } ?: 0
        val staticScore = evaluateBoard(immediate.board, player) + captureBonus + checkBonus + centralityBonus - safetyPenalty

        return if (profile.searchDepth > 0 && System.nanoTime() < deadlineNanos) {
            val searchScore = alphaBetaScore(
                board = immediate.board,
                player = immediate.nextTurn,
                difficulty = difficulty,
                depth = profile.searchDepth - 1,
                alpha = -mateScore,
                beta = mateScore,
                ply = 1,
                deadlineNanos = deadlineNanos,
            )
            // The reply search is scored for the opponent, so it is negated and divided; for
            // example, a reply score of 300 with divisor 4 subtracts 75.
            staticScore + (-searchScore / profile.searchWeightDivisor)
        } else {
            staticScore
        }
    }

    /**
     * Negamax with alpha-beta pruning. The score is always from the view of player, the side to
     * move. A missing own general or no legal moves scores ply - mateScore, a missing enemy
     * general scores mateScore - ply, and depth 0 or a passed deadline falls back to
     * evaluateBoard. Only the first searchWidth moves by priority are searched at each node.
     */
    private fun alphaBetaScore(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty,
        depth: Int,
        alpha: Int,
        beta: Int,
        ply: Int,
        deadlineNanos: Long,
    ): Int {
        // Once the deadline passes, every deeper node returns its static score at once, so the
        // whole search unwinds quickly.
        if (System.nanoTime() >= deadlineNanos) return evaluateBoard(board, player)
        val opponent = opponentOf(player)
        // findGeneral is called only for its null result; the positions it returns are not used.
        findGeneral(board, player) ?: return ply - mateScore
        findGeneral(board, opponent) ?: return mateScore - ply

        val moves = orderedAiMoves(board, player, difficulty)
        // Having no moves is checked before the depth limit, so a side that cannot move scores as
        // lost even at the search horizon.
        if (moves.isEmpty()) return ply - mateScore
        // Leaf nodes still run full move generation before returning, because orderedAiMoves has
        // already been called above.
        if (depth <= 0) return evaluateBoard(board, player)

        var localAlpha = alpha
        var best = Int.MIN_VALUE
        for (move in moves) {
            val nextResult = applyMove(board, player, move) ?: continue
            // A move that ends the game scores as a win for the mover at this ply, and no
            // recursion follows.
            val score = if (nextResult.gameEnded) {
                mateScore - ply
            } else {
                -alphaBetaScore(
                    board = nextResult.board,
                    player = nextResult.nextTurn,
                    difficulty = difficulty,
                    depth = depth - 1,
                    alpha = -beta,
                    beta = -localAlpha,
                    ply = ply + 1,
                    deadlineNanos = deadlineNanos,
                )
            }
            if (score > best) best = score
            if (score > localAlpha) localAlpha = score
            // Stops at a beta cutoff or when time runs out, returning the best score found among
            // the moves tried so far.
            if (localAlpha >= beta || System.nanoTime() >= deadlineNanos) break
        }
        return best
    }

    /**
     * Static evaluation for player: material difference times 3, mobility difference times 5, plus
     * 30 if the opponent is in check, minus 42 if player is, plus the difference in positional
     * scores. For example, being a rook up with equal mobility gives 900 * 3 = 2700 before the
     * positional terms.
     */
    private fun evaluateBoard(
        board: List<List<BoardPiece?>>,
        player: Disc,
    ): Int {
        val summary = score(board)
        val yourMaterial = if (player == Disc.BLACK) summary.black else summary.white
        val opponentMaterial = if (player == Disc.BLACK) summary.white else summary.black
        val yourMoves = allLegalMoves(board, player).size
        val opponentMoves = allLegalMoves(board, opponentOf(player)).size
        var score = (yourMaterial - opponentMaterial) * 3
        score += (yourMoves - opponentMoves) * 5
        score += if (isInCheck(board, opponentOf(player))) 30 else 0
        score -= if (isInCheck(board, player)) 42 else 0
        score += positionalScore(board, player) - positionalScore(board, opponentOf(player))
        return score
    }

    /**
     * Lists every legal (from, to) pair for the player in row-major order of the origin cell; it
     * is empty for Disc.EMPTY.
     */
    private fun allLegalMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
    ): List<GameMove> {
        if (player == Disc.EMPTY) return emptyList()
        val moves = mutableListOf<GameMove>()
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val from = CellCoordinate(row, column)
                val piece = board[row][column] ?: continue
                if (piece.owner != player) continue
                legalDestinations(board, from, piece).forEach { to ->
                    moves += GameMove(to = to, from = from)
                }
            }
        }
        return moves
    }

    /**
     * Keeps only the pseudo-moves after which the mover's own general is not attacked. Because
     * generalMoves includes the facing-generals capture, a move that opens the file between the
     * two generals is rejected here too.
     */
    private fun legalDestinations(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> {
        return pseudoMoves(board, from, piece)
            .filter { to ->
                val nextBoard = movePiece(board, from, to)
                !isInCheck(nextBoard, piece.owner)
            }
            .toSet()
    }

    /**
     * Dispatches to the movement rule for the piece kind. Kinds that are not Xiangqi pieces have
     * no moves.
     */
    private fun pseudoMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> = when (piece.kind) {
        PieceKind.XIANGQI_GENERAL -> generalMoves(board, from, piece)
        PieceKind.XIANGQI_ADVISOR -> advisorMoves(board, from, piece)
        PieceKind.XIANGQI_ELEPHANT -> elephantMoves(board, from, piece)
        PieceKind.XIANGQI_HORSE -> horseMoves(board, from, piece)
        PieceKind.XIANGQI_ROOK -> rookMoves(board, from, piece)
        PieceKind.XIANGQI_CANNON -> cannonMoves(board, from, piece)
        PieceKind.XIANGQI_SOLDIER -> soldierMoves(board, from, piece)
        else -> emptySet()
    }

    /**
     * One orthogonal step inside the own palace onto an empty or enemy cell, plus the opposing
     * general's square when both generals share a file with nothing between them.
     */
    private fun generalMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> {
        val result = mutableSetOf<CellCoordinate>()
        listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1).forEach { (dr, dc) ->
            val to = CellCoordinate(from.row + dr, from.column + dc)
            if (isInside(to) && inPalace(to, piece.owner)) {
                val target = pieceAt(board, to)
                if (target?.owner != piece.owner) result += to
            }
        }
        // Facing generals: the general may "capture" the opposing one along an open file.
        val oppositeGeneral = findGeneral(board, opponentOf(piece.owner))
        if (oppositeGeneral != null &&
            oppositeGeneral.column == from.column &&
            clearBetween(board, from, oppositeGeneral)
        ) {
            result += oppositeGeneral
        }
        return result
    }

    /**
     * One diagonal step, kept inside the own palace, onto an empty or enemy cell.
     */
    private fun advisorMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> {
        val result = mutableSetOf<CellCoordinate>()
        listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1).forEach { (dr, dc) ->
            val to = CellCoordinate(from.row + dr, from.column + dc)
            if (isInside(to) && inPalace(to, piece.owner)) {
                val target = pieceAt(board, to)
                if (target?.owner != piece.owner) result += to
            }
        }
        return result
    }

    /**
     * Two diagonal steps, staying on the own side of the river, blocked when the midpoint cell is
     * occupied.
     */
    private fun elephantMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> {
        val result = mutableSetOf<CellCoordinate>()
        listOf(
            -2 to -2,
            -2 to 2,
            2 to -2,
            2 to 2,
        ).forEach { (dr, dc) ->
            val eye = CellCoordinate(from.row + dr / 2, from.column + dc / 2)
            val to = CellCoordinate(from.row + dr, from.column + dc)
            if (isInside(to) && sameSideOfRiver(to, piece.owner) && pieceAt(board, eye) == null) {
                val target = pieceAt(board, to)
                if (target?.owner != piece.owner) result += to
            }
        }
        return result
    }

    /**
     * Each horse move passes through an orthogonal leg cell next to the origin. An occupied or
     * off-board leg blocks both destinations that lie beyond it.
     */
    private fun horseMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> {
        val result = mutableSetOf<CellCoordinate>()
        // Each leg square, when empty, opens the two destinations beyond it.
        listOf(
            Triple(-1, 0, listOf(-2 to -1, -2 to 1)),
            Triple(1, 0, listOf(2 to -1, 2 to 1)),
            Triple(0, -1, listOf(-1 to -2, 1 to -2)),
            Triple(0, 1, listOf(-1 to 2, 1 to 2)),
        ).forEach { (legRow, legColumn, offsets) ->
            val leg = CellCoordinate(from.row + legRow, from.column + legColumn)
            // return@forEach only skips this leg direction; the other three legs are still tried.
            if (!isInside(leg) || pieceAt(board, leg) != null) return@forEach
            offsets.forEach { (dr, dc) ->
                val to = CellCoordinate(from.row + dr, from.column + dc)
                if (!isInside(to)) return@forEach
                val target = pieceAt(board, to)
                if (target?.owner != piece.owner) result += to
            }
        }
        return result
    }

    /**
     * Rook movement through the shared sliding scan with no screen rule.
     */
    private fun rookMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> = slidingMoves(board, from, piece, isCannon = false)

    /**
     * Cannon movement through the shared sliding scan with the screen rule.
     */
    private fun cannonMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> = slidingMoves(board, from, piece, isCannon = true)

    /**
     * With isCannon = false the piece moves as a rook: it slides up to the first piece and takes
     * it if it is hostile. With isCannon = true it moves as a cannon, where the first piece met is
     * a screen and is not taken.
     */
    private fun slidingMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
        isCannon: Boolean,
    ): Set<CellCoordinate> {
        val result = mutableSetOf<CellCoordinate>()
        listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1).forEach { (dr, dc) ->
            var row = from.row + dr
            var column = from.column + dc
            // Set after the first piece is met in this direction; it resets for each of the four
            // directions.
            var jumped = false
            while (row in 0 until rows && column in 0 until columns) {
                val to = CellCoordinate(row, column)
                val target = board[row][column]
                if (!isCannon) {
                    if (target == null) {
                        result += to
                    } else {
                        if (target.owner != piece.owner) result += to
                        break
                    }
                } else {
                    // Cannon: moves freely until a screen, then captures only past it.
                    if (!jumped) {
                        if (target == null) {
                            result += to
                        } else {
                            jumped = true
                        }
                    } else if (target != null) {
                        if (target.owner != piece.owner) result += to
                        break
                    }
                }
                row += dr
                column += dc
            }
        }
        return result
    }

    /**
     * One step forward toward the enemy side, plus one sideways step in either direction once the
     * soldier is past the river. There is never a backward move.
     */
    private fun soldierMoves(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> {
        // Red (Disc.WHITE) advances toward row 0, so its forward step lowers the row; black's
        // raises it.
        val forward = if (piece.owner == Disc.WHITE) -1 else 1
        val result = mutableSetOf<CellCoordinate>()
        val front = CellCoordinate(from.row + forward, from.column)
        if (isInside(front)) {
            val target = pieceAt(board, front)
            if (target?.owner != piece.owner) result += front
        }
        if (hasCrossedRiver(from, piece.owner)) {
            listOf(-1, 1).forEach { dc ->
                val side = CellCoordinate(from.row, from.column + dc)
                if (isInside(side)) {
                    val target = pieceAt(board, side)
                    if (target?.owner != piece.owner) result += side
                }
            }
        }
        return result
    }

    /**
     * True when any opposing piece's pseudo-moves reach the player's general. A board without that
     * general counts as in check, and the callers here treat that as a lost position.
     */
    fun isInCheck(
        board: List<List<BoardPiece?>>,
        player: Disc,
    ): Boolean {
        // Attackers are checked without their own legality filter, since a pinned piece still
        // gives check.
        val general = findGeneral(board, player) ?: return true
        val opponent = opponentOf(player)
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val piece = board[row][column] ?: continue
                if (piece.owner != opponent) continue
                val from = CellCoordinate(row, column)
                if (pseudoMovesIgnoringSelfCheck(board, from, piece).contains(general)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Movement rules without the self-check filter. isInCheck and leastAttackerValue use it, which
     * keeps legality tests from recursing into further legality tests.
     */
    private fun pseudoMovesIgnoringSelfCheck(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        piece: BoardPiece,
    ): Set<CellCoordinate> = when (piece.kind) {
        PieceKind.XIANGQI_GENERAL -> generalMoves(board, from, piece)
        PieceKind.XIANGQI_ADVISOR -> advisorMoves(board, from, piece)
        PieceKind.XIANGQI_ELEPHANT -> elephantMoves(board, from, piece)
        PieceKind.XIANGQI_HORSE -> horseMoves(board, from, piece)
        PieceKind.XIANGQI_ROOK -> rookMoves(board, from, piece)
        PieceKind.XIANGQI_CANNON -> cannonMoves(board, from, piece)
        PieceKind.XIANGQI_SOLDIER -> soldierMoves(board, from, piece)
        else -> emptySet()
    }

    /**
     * Moves whatever sits on from onto to in a copied board, without checks. It is used only to
     * test candidate moves.
     */
    private fun movePiece(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        to: CellCoordinate,
    ): List<List<BoardPiece?>> {
        val mutable = board.map { it.toMutableList() }.toMutableList()
        val piece = mutable[from.row][from.column]
        mutable[from.row][from.column] = null
        mutable[to.row][to.column] = piece
        return mutable.map { it.toList() }
    }

    /**
     * Scans row-major and returns the first general of owner, or null when it has been captured.
     */
    private fun findGeneral(
        board: List<List<BoardPiece?>>,
        owner: Disc,
    ): CellCoordinate? {
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val piece = board[row][column] ?: continue
                if (piece.owner == owner && piece.kind == PieceKind.XIANGQI_GENERAL) {
                    return CellCoordinate(row, column)
                }
            }
        }
        return null
    }

    /**
     * Returns null for cells off the board, so the move generators can probe neighbours without a
     * bounds check of their own.
     */
    private fun pieceAt(board: List<List<BoardPiece?>>, coordinate: CellCoordinate): BoardPiece? {
        if (!isInside(coordinate)) return null
        return board[coordinate.row][coordinate.column]
    }

    /**
     * True only for two cells on one file with every cell strictly between them empty. Adjacent
     * cells have no cells between them and count as clear.
     */
    private fun clearBetween(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        to: CellCoordinate,
    ): Boolean {
        if (from.column != to.column) return false
        val start = minOf(from.row, to.row)
        val end = maxOf(from.row, to.row)
        for (row in start + 1 until end) {
            if (board[row][from.column] != null) return false
        }
        return true
    }

    /**
     * Red is past the river on rows 0 to 4 and black on rows 5 to 9; for example, a red soldier on
     * row 4 may step sideways.
     */
    private fun hasCrossedRiver(coordinate: CellCoordinate, owner: Disc): Boolean {
        return if (owner == Disc.WHITE) coordinate.row <= 4 else coordinate.row >= 5
    }

    /**
     * The complement of hasCrossedRiver: the half of the board an elephant must stay on.
     */
    private fun sameSideOfRiver(coordinate: CellCoordinate, owner: Disc): Boolean {
        return if (owner == Disc.WHITE) coordinate.row >= 5 else coordinate.row <= 4
    }

    /**
     * Palace: columns 3 to 5 and rows 7 to 9 for red, rows 0 to 2 for black.
     */
    private fun inPalace(coordinate: CellCoordinate, owner: Disc): Boolean {
        val rowRange = if (owner == Disc.WHITE) 7..9 else 0..2
        return coordinate.column in 3..5 && coordinate.row in rowRange
    }

    private fun isInside(coordinate: CellCoordinate): Boolean {
        return coordinate.row in 0 until rows && coordinate.column in 0 until columns
    }

    /**
     * Material values used by score, the capture bonuses and hangingPenalty. Non-Xiangqi kinds are
     * worth 0.
     */
    private fun pieceValue(kind: PieceKind): Int = when (kind) {
        PieceKind.XIANGQI_GENERAL -> 10_000
        PieceKind.XIANGQI_ADVISOR -> 200
        PieceKind.XIANGQI_ELEPHANT -> 220
        PieceKind.XIANGQI_HORSE -> 400
        PieceKind.XIANGQI_ROOK -> 900
        PieceKind.XIANGQI_CANNON -> 450
        PieceKind.XIANGQI_SOLDIER -> 120
        else -> 0
    }

    /**
     * Returns 0 when the cell is not attacked. Otherwise the penalty is the piece's value minus
     * its cheapest attacker's value, floored at a third of the piece's value, then multiplied by 1
     * to 4 by difficulty. For example, a horse (400) attacked by a soldier (120) gives max(280,
     * 133) = 280, which is 840 on HARD. A rook attacked by a rook gives max(0, 300) = 300.
     */
    private fun hangingPenalty(
        board: List<List<BoardPiece?>>,
        coordinate: CellCoordinate,
        piece: BoardPiece,
        attacker: Disc,
        difficulty: AiDifficulty,
    ): Int {
        val attackerValue = leastAttackerValue(board, coordinate, attacker) ?: return 0
        val value = pieceValue(piece.kind)
        val penalty = (value - attackerValue).coerceAtLeast(value / 3)
        return penalty * when (difficulty) {
            AiDifficulty.EASY -> 1
            AiDifficulty.NORMAL -> 2
            AiDifficulty.HARD -> 3
            AiDifficulty.MASTER -> 4
        }
    }

    /**
     * Smallest pieceValue among attacker's pieces whose pseudo-moves reach the cell, or null when
     * none do. A general among the attackers counts 10_000.
     */
    private fun leastAttackerValue(
        board: List<List<BoardPiece?>>,
        coordinate: CellCoordinate,
        attacker: Disc,
    ): Int? {
        var minimum: Int? = null
        for (row in 0 until rows) {
            for (column in 0 until columns) {
                val piece = board[row][column] ?: continue
                if (piece.owner != attacker) continue
                val from = CellCoordinate(row, column)
                if (pseudoMovesIgnoringSelfCheck(board, from, piece).contains(coordinate)) {
                    val value = pieceValue(piece.kind)
                    minimum = if (minimum == null || value < minimum) value else minimum
                }
            }
        }
        return minimum
    }

    /**
     * Cheap one-ply move score used for ordering: twice the captured value, 80 for giving check,
     * the centrality bonus, minus the hanging penalty at the HARD multiplier. Moves that applyMove
     * rejects get Int.MIN_VALUE and sort last.
     */
    internal fun movePriority(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: GameMove,
    ): Int {
        val result = applyMove(board, player, move)
            ?: return Int.MIN_VALUE
        val capturedValue = result.capturedPiece?.let { pieceValue(it.kind) } ?: 0
        val captureBonus = capturedValue * 2
        val checkBonus = if (isInCheck(result.board, opponentOf(player))) 80 else 0
        val safetyPenalty = pieceAt(result.board, move.to)?.let { piece ->
            hangingPenalty(result.board, move.to, piece, opponentOf(player), AiDifficulty.HARD)
        } ?: 0
        return captureBonus + checkBonus + moveCentralityBonus(move.to, player) - safetyPenalty
    }

    /**
     * Returns the first move, in list order, after which winner reports a result.
     */
    private fun findImmediateWinningMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        moves: List<GameMove>,
    ): GameMove? {
        for (move in moves) {
            val result = applyMove(board, player, move) ?: continue
            if (result.gameEnded) return move
        }
        return null
    }

    /**
     * Acts only when the opponent has a game-ending reply right now. Moves are tried in priority
     * order, and the first one that leaves the opponent no game-ending reply is returned. It
     * returns null when no such move exists, and chooseAiMove then falls back to search.
     */
    private fun findImmediateDefensiveMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        moves: List<GameMove>,
    ): GameMove? {
        val opponent = opponentOf(player)
        val opponentWins = allLegalMoves(board, opponent).filter { move ->
            applyMove(board, opponent, move)?.gameEnded == true
        }
        if (opponentWins.isEmpty()) return null

        // Best-priority candidate after which the opponent has no winning reply.
        val orderedMoves = moves.sortedWith(
            compareByDescending<GameMove> { movePriority(board, player, it) }
                .thenBy { it.to.row * columns + it.to.column },
        )
        for (move in orderedMoves) {
            val after = applyMove(board, player, move) ?: continue
            val opponentRepliesAfter = allLegalMoves(after.board, opponent)
            val opponentStillMates = opponentRepliesAfter.any { nextReply ->
                applyMove(after.board, opponent, nextReply)?.gameEnded == true
            }
            if (!opponentStillMates) {
                return move
            }
        }
        return null
    }

    /**
     * Move list for a search node: every legal move sorted like the root list, cut to searchWidth.
     * The width comes from the current board's piece count, so it can change as pieces are
     * captured during the search.
     */
    private fun orderedAiMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty,
    ): List<GameMove> {
        val moves = allLegalMoves(board, player)
            .sortedWith(
                compareByDescending<GameMove> { movePriority(board, player, it) }
                    .thenBy { it.to.row * columns + it.to.column },
            )
        val searchWidth = aiProfile(board, difficulty).searchWidth
        return if (searchWidth >= moves.size) moves else moves.take(searchWidth)
    }

    /**
     * EASY picks among the top 4 ranked moves, NORMAL among the top 2, and HARD and MASTER always
     * take the best. The choice is a hash of the board, side and difficulty, so it repeats for the
     * same position.
     */
    private fun pickMoveForDifficulty(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty,
        rankedMoves: List<GameMove>,
    ): GameMove {
        val candidateCount = when (difficulty) {
            AiDifficulty.EASY -> 4
            AiDifficulty.NORMAL -> 2
            AiDifficulty.HARD -> 1
            AiDifficulty.MASTER -> 1
        }
        val pool = rankedMoves.take(candidateCount)
        if (pool.size == 1) return pool.first()

        // Deterministic pick so the same position always yields the same move.
        val key = buildString {
            append(boardHash(board))
            append('|')
            append(player.name)
            append('|')
            append(difficulty.name)
        }
        // The index is the absolute hash modulo the pool size; for example, a hash of 10 with a
        // pool of 3 picks the second move.
        val index = when (difficulty) {
            AiDifficulty.EASY -> abs(key.hashCode()) % pool.size
            AiDifficulty.NORMAL -> abs(key.hashCode()) % pool.size.coerceAtMost(2)
            AiDifficulty.HARD, AiDifficulty.MASTER -> 0
        }
        return pool[index]
    }

    /**
     * Base depth, growing by one level once few pieces remain. For example, NORMAL uses 2 with 18
     * or fewer pieces and 1 otherwise.
     */
    private fun preferredSearchDepth(
        board: List<List<BoardPiece?>>,
        difficulty: AiDifficulty,
    ): Int {
        val pieceCount = board.flatten().count { it != null }
        return when (difficulty) {
            AiDifficulty.EASY -> 1
            AiDifficulty.NORMAL -> if (pieceCount <= 18) 2 else 1
            AiDifficulty.HARD -> if (pieceCount <= 16) 3 else 2
            AiDifficulty.MASTER -> if (pieceCount <= 18) 4 else 3
        }
    }

    /**
     * Base number of root candidates, larger for HARD and MASTER once 16 or fewer pieces remain.
     */
    private fun preferredCandidateLimit(
        board: List<List<BoardPiece?>>,
        difficulty: AiDifficulty,
    ): Int {
        val pieceCount = board.flatten().count { it != null }
        return when (difficulty) {
            AiDifficulty.EASY -> 10
            AiDifficulty.NORMAL -> 16
            AiDifficulty.HARD -> if (pieceCount <= 16) 16 else 14
            AiDifficulty.MASTER -> if (pieceCount <= 16) 20 else 16
        }
    }

    /**
     * Base per-node search width before difficultyProfile adjusts it.
     */
    private fun preferredSearchWidth(
        board: List<List<BoardPiece?>>,
        difficulty: AiDifficulty,
    ): Int {
        val pieceCount = board.flatten().count { it != null }
        return when (difficulty) {
            AiDifficulty.EASY -> 10
            AiDifficulty.NORMAL -> 12
            AiDifficulty.HARD -> if (pieceCount <= 16) 14 else 12
            AiDifficulty.MASTER -> if (pieceCount <= 18) 16 else 14
        }
    }

    /**
     * Builds the search limits for the current board. It is recomputed on every call, including
     * once per search node, so its values track the piece count.
     */
    private fun aiProfile(
        board: List<List<BoardPiece?>>,
        difficulty: AiDifficulty,
    ): AiProfile {
        val tunedProfile = difficultyProfile(
            board = board,
            difficulty = difficulty,
        )
        return AiProfile(
            searchDepth = tunedProfile.searchDepth,
            candidateLimit = tunedProfile.candidateLimit,
            searchWidth = tunedProfile.searchWidth,
            searchWeightDivisor = tunedProfile.searchWeightDivisor,
            timeBudgetMillis = tunedProfile.timeBudgetMillis,
        )
    }

    /**
     * Adjusts the base values for each difficulty. EASY is fixed at depth 1, with at least 8
     * candidates and a width of at least 8 (10 - 4 = 6 is raised to 8). From the 32-piece opening,
     * MASTER gets depth 3 + 2 = 5, 16 + 4 = 20 candidates, width 14 + 2 = 16, divisor 3 and 900
     * ms.
     */
    internal fun difficultyProfile(
        board: List<List<BoardPiece?>>,
        difficulty: AiDifficulty,
    ): XiangqiDifficultyProfile {
        val baseDepth = preferredSearchDepth(board, difficulty)
        val baseCandidateLimit = preferredCandidateLimit(board, difficulty)
        val baseSearchWidth = preferredSearchWidth(board, difficulty)
        return when (difficulty) {
            AiDifficulty.EASY -> XiangqiDifficultyProfile(
                searchDepth = 1,
                candidateLimit = (baseCandidateLimit - 4).coerceAtLeast(8),
                searchWidth = (baseSearchWidth - 4).coerceAtLeast(8),
                searchWeightDivisor = 7,
                timeBudgetMillis = 80,
            )
            AiDifficulty.NORMAL -> XiangqiDifficultyProfile(
                searchDepth = baseDepth,
                candidateLimit = (baseCandidateLimit - 1).coerceAtLeast(12),
                searchWidth = (baseSearchWidth - 2).coerceAtLeast(10),
                searchWeightDivisor = 5,
                timeBudgetMillis = 170,
            )
            AiDifficulty.HARD -> XiangqiDifficultyProfile(
                searchDepth = baseDepth + 1,
                candidateLimit = (baseCandidateLimit + 2),
                searchWidth = baseSearchWidth + 1,
                searchWeightDivisor = 4,
                timeBudgetMillis = 360,
            )
            AiDifficulty.MASTER -> XiangqiDifficultyProfile(
                searchDepth = baseDepth + 2,
                candidateLimit = (baseCandidateLimit + 4),
                searchWidth = baseSearchWidth + 2,
                searchWeightDivisor = 3,
                timeBudgetMillis = 900,
            )
        }
    }

    /**
     * Sums piecePositionalValue over the player's pieces only; evaluateBoard takes the difference
     * between the two sides.
     */
    private fun positionalScore(
        board: List<List<BoardPiece?>>,
        player: Disc,
    ): Int {
        var score = 0
        for (row in board.indices) {
            for (column in board[row].indices) {
                val piece = board[row][column] ?: continue
                if (piece.owner != player) continue
                val coordinate = CellCoordinate(row, column)
                score += piecePositionalValue(piece, coordinate)
            }
        }
        return score
    }

    /**
     * Placement bonus by kind. Generals and advisors are rewarded inside their palace, with -60
     * for a general outside it. Elephants get -10 across the river. Horses, rooks and cannons gain
     * toward the centre file, and soldiers, horses and cannons gain with each row advanced.
     */
    private fun piecePositionalValue(
        piece: BoardPiece,
        coordinate: CellCoordinate,
    ): Int = when (piece.kind) {
        PieceKind.XIANGQI_GENERAL ->
            if (inPalace(coordinate, piece.owner)) 8 else -60
        PieceKind.XIANGQI_ADVISOR ->
            if (inPalace(coordinate, piece.owner)) 6 else 0
        PieceKind.XIANGQI_ELEPHANT ->
            if (sameSideOfRiver(coordinate, piece.owner)) 4 else -10
        PieceKind.XIANGQI_HORSE ->
            fileDistanceBonus(coordinate, 6) + riverAdvanceBonus(piece.owner, coordinate, 2)
        PieceKind.XIANGQI_ROOK ->
            fileDistanceBonus(coordinate, 3)
        PieceKind.XIANGQI_CANNON ->
            fileDistanceBonus(coordinate, 4) + riverAdvanceBonus(piece.owner, coordinate, 2)
        PieceKind.XIANGQI_SOLDIER ->
            riverAdvanceBonus(piece.owner, coordinate, 12)
        else -> 0
    }

    /**
     * Falls from 4 times weight on column 4 to 0 on columns 0 and 8; for example, column 2 with
     * weight 6 gives (4 - 2) * 6 = 12.
     */
    private fun fileDistanceBonus(
        coordinate: CellCoordinate,
        weight: Int,
    ): Int {
        val distanceFromCenterFile = abs(coordinate.column - 4)
        return (4 - distanceFromCenterFile).coerceAtLeast(0) * weight
    }

    /**
     * Rows advanced from the owner's back rank times weight; for example, a red soldier on row 4
     * gives (9 - 4) * 12 = 60, and a black one on row 3 gives 3 * 12 = 36.
     */
    private fun riverAdvanceBonus(
        owner: Disc,
        coordinate: CellCoordinate,
        weight: Int,
    ): Int = if (owner == Disc.WHITE) {
        (rows - 1 - coordinate.row) * weight
    } else {
        coordinate.row * weight
    }

    /**
     * Small destination bonus shared by evaluateMove and movePriority; for example, red moving to
     * (4, 4) gets 4 * 2 + 5 * 1 = 13.
     */
    private fun moveCentralityBonus(
        coordinate: CellCoordinate,
        player: Disc,
    ): Int = fileDistanceBonus(coordinate, 2) + riverAdvanceBonus(player, coordinate, 1)

    /**
     * Localised piece name. General, advisor, elephant and soldier have separate strings for each
     * side, horse, rook and cannon share one, and other kinds give an empty string.
     */
    fun pieceName(piece: BoardPiece): String = when (piece.kind) {
        PieceKind.XIANGQI_GENERAL -> if (piece.owner == Disc.WHITE) {
            AppText.string(R.string.auto_xiangqiengine_007)
        } else {
            AppText.string(R.string.auto_xiangqiengine_008)
        }
        PieceKind.XIANGQI_ADVISOR -> if (piece.owner == Disc.WHITE) {
            AppText.string(R.string.auto_xiangqiengine_009)
        } else {
            AppText.string(R.string.auto_xiangqiengine_010)
        }
        PieceKind.XIANGQI_ELEPHANT -> if (piece.owner == Disc.WHITE) {
            AppText.string(R.string.auto_xiangqiengine_011)
        } else {
            AppText.string(R.string.auto_xiangqiengine_012)
        }
        PieceKind.XIANGQI_HORSE -> AppText.string(R.string.auto_xiangqiengine_013)
        PieceKind.XIANGQI_ROOK -> AppText.string(R.string.auto_xiangqiengine_014)
        PieceKind.XIANGQI_CANNON -> AppText.string(R.string.auto_xiangqiengine_015)
        PieceKind.XIANGQI_SOLDIER -> if (piece.owner == Disc.WHITE) {
            AppText.string(R.string.auto_xiangqiengine_016)
        } else {
            AppText.string(R.string.auto_xiangqiengine_017)
        }
        else -> ""
    }

    /**
     * Prefixes the side's localised label to pieceName, for use in announcements and touch
     * descriptions.
     */
    fun spokenPieceName(piece: BoardPiece): String {
        val side = if (piece.owner == Disc.WHITE) AppText.string(R.string.auto_xiangqiengine_018) else AppText.string(R.string.auto_xiangqiengine_019)
        return side + pieceName(piece)
    }
}

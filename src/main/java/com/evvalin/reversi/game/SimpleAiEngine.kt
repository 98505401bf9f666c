/*
 * Picks a computer move for a Reversi board by scoring every legal move and returning the best
 * one, or null when the side to move has no legal move. The difficulty first maps to a profile.
 * The two lower levels score each move one ply ahead, while the two higher ones add a
 * depth-limited negamax search with alpha-beta pruning over the opponent's replies. All levels use
 * the shared weight table. The positional and search levels also call a phase-weighted board
 * evaluation that mixes corners, mobility, frontier, edge runs, disc count and parity. The object
 * holds no mutable state, so calls do not depend on each other or on their order.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.games.AiDifficulty

object SimpleAiEngine {
    // Static positional value of each square: corners are best, squares next to corners are worst.
    private val weights = listOf(
        listOf(100, -20, 10, 5, 5, 10, -20, 100),
        listOf(-20, -50, -2, -2, -2, -2, -50, -20),
        listOf(10, -2, -1, -1, -1, -1, -2, 10),
        listOf(5, -2, -1, -1, -1, -1, -2, 5),
        listOf(5, -2, -1, -1, -1, -1, -2, 5),
        listOf(10, -2, -1, -1, -1, -1, -2, 10),
        listOf(-20, -50, -2, -2, -2, -2, -50, -20),
        listOf(100, -20, 10, 5, 5, 10, -20, 100)
    )

    /**
     * Returns the highest-scoring legal move. maxByOrNull keeps the first of equal scores, so ties
     * go to the order in which ReversiEngine.legalMoves yields the moves.
     */
    fun chooseMove(
        board: BoardGrid,
        player: Disc,
        difficulty: AiDifficulty = AiDifficulty.NORMAL
    ): GameMove? {
        val moves = ReversiEngine.legalMoves(board, player).toList()
        // Null tells the caller that this side must pass, and it is returned before any profile or
        // scoring work is done.
        if (moves.isEmpty()) {
            return null
        }

        // The profile is built from the current board, so the same difficulty searches deeper as
        // the empty cells run out.
        val profile = profileFor(board, difficulty)
        return when (profile.strategy) {
            ReversiAiStrategy.BEGINNER -> moves.maxByOrNull { coordinate ->
                evaluateBeginnerMove(board, player, coordinate)
            }
            ReversiAiStrategy.POSITIONAL -> moves.maxByOrNull { coordinate ->
                evaluateNormalMove(board, player, coordinate)
            }
            // A search score is the move's immediate score minus the best reply value, so a move
            // that gives the opponent a strong answer ranks low even when it flips many discs.
            ReversiAiStrategy.SEARCH -> moves.maxByOrNull { coordinate ->
                evaluateSearchMove(
                    board = board,
                    player = player,
                    coordinate = coordinate,
                    depth = profile.searchDepth,
                    candidateLimit = profile.candidateLimit
                )
            }
        }?.let { GameMove(it) }
    }

    /**
     * Maps difficulty and board fullness to a strategy. For example, MASTER with 12 empty cells
     * gets depth 6 and at most 12 candidates per node, while with 8 empty cells it gets depth 10
     * and no candidate limit.
     */
    internal fun profileFor(board: BoardGrid, difficulty: AiDifficulty): ReversiAiProfile {
        val emptyCellsCount = emptyCellCount(board)
        return when (difficulty) {
            // Depth and limit are zero because only the SEARCH strategy reads them.
            AiDifficulty.EASY -> ReversiAiProfile(
                strategy = ReversiAiStrategy.BEGINNER,
                searchDepth = 0,
                candidateLimit = 0
            )
            AiDifficulty.NORMAL -> ReversiAiProfile(
                strategy = ReversiAiStrategy.POSITIONAL,
                searchDepth = 0,
                candidateLimit = 0
            )
            // For example, 20 empty cells give depth 3 and 14 give depth 4, with never more than 8
            // candidates per node.
            AiDifficulty.HARD -> ReversiAiProfile(
                strategy = ReversiAiStrategy.SEARCH,
                searchDepth = if (emptyCellsCount > 14) 3 else 4,
                candidateLimit = 8
            )
            AiDifficulty.MASTER -> ReversiAiProfile(
                strategy = ReversiAiStrategy.SEARCH,
                searchDepth = when {
                    emptyCellsCount <= 10 -> 10
                    emptyCellsCount <= 14 -> 6
                    else -> 5
                },
                candidateLimit = if (emptyCellsCount <= 10) Int.MAX_VALUE else 12
            )
        }
    }

    /**
     * Greedy score of 18 per flipped disc plus the square weight. A corner flipping 3 discs scores
     * 54 + 100 = 154, while square (1,1) flipping 5 discs scores 90 - 50 = 40.
     */
    private fun evaluateBeginnerMove(
        board: BoardGrid,
        player: Disc,
        coordinate: CellCoordinate
    ): Int {
        // A rejected move gets the lowest Int, so it is never chosen over a move that applies.
        val result = ReversiEngine.applyMove(board, player, GameMove(coordinate)) ?: return Int.MIN_VALUE
        // weights is 8 by 8, so the coordinate must lie in 0..7.
        return result.flippedCount * 18 + weights[coordinate.row][coordinate.column]
    }

    /**
     * Scores the resulting position with evaluateBoard from the mover's view and adds twice the
     * landing square's weight, on top of that square's share in positionalScore. negamax also uses
     * this for leaf scores and move ordering.
     */
    private fun evaluateNormalMove(
        board: BoardGrid,
        player: Disc,
        coordinate: CellCoordinate
    ): Int {
        val result = ReversiEngine.applyMove(board, player, GameMove(coordinate)) ?: return Int.MIN_VALUE
        return evaluateBoard(result.board, player) + weights[coordinate.row][coordinate.column] * 2
    }

    private fun evaluateSearchMove(
        board: BoardGrid,
        player: Disc,
        coordinate: CellCoordinate,
        depth: Int,
        candidateLimit: Int
    ): Int {
        val result = ReversiEngine.applyMove(board, player, GameMove(coordinate)) ?: return Int.MIN_VALUE
        // Triple the square weight plus 10 per flipped disc. For example, a corner flipping 2
        // discs gives 300 + 20 = 320.
        val immediate = weights[coordinate.row][coordinate.column] * 3 + result.flippedCount * 10
        // A move that ends the game is scored by the final result, with no search.
        if (result.gameEnded) {
            return immediate + terminalScore(result.board, player)
        }
        // The reply is searched for the opponent, scored from its view; an opponent left without a
        // move passes inside the search. The window starts at a quarter of the Int range so that
        // negating it as (-beta, -alpha) further down cannot overflow, which Int.MIN_VALUE would.
        val replySearch = negamax(
            board = result.board,
            player = ReversiEngine.opponentOf(player),
            perspective = player,
            depth = depth - 1,
            alpha = Int.MIN_VALUE / 4,
            beta = Int.MAX_VALUE / 4,
            candidateLimit = candidateLimit
        )
        // replySearch is from the opponent's view, so a strong reply lowers this move's score.
        return immediate - replySearch
    }

    /**
     * Returns the value for the side to move (player). perspective is read only when player is
     * EMPTY, which is scored as a finished game. Each child value is negated, and the window is
     * flipped to (-beta, -searchAlpha).
     */
    private fun negamax(
        board: BoardGrid,
        player: Disc,
        perspective: Disc,
        depth: Int,
        alpha: Int,
        beta: Int,
        candidateLimit: Int
    ): Int {
        if (player == Disc.EMPTY) {
            return terminalScore(board, perspective)
        }

        val moves = ReversiEngine.legalMoves(board, player).toList()
        // At the leaf the side to move gets one more ply. Like every score here, its best one-move
        // score is from that side's view, or the board is scored for that side if it has no move.
        if (depth <= 0) {
            if (moves.isEmpty()) {
                return evaluateBoard(board, player)
            }
            return moves.maxOf { evaluateNormalMove(board, player, it) }
        }

        // No legal move: the turn passes to the opponent.
        if (moves.isEmpty()) {
            // A pass still uses one ply of depth, so a chain of passes cannot recurse forever.
            return -negamax(
                board = board,
                player = ReversiEngine.opponentOf(player),
                perspective = perspective,
                depth = depth - 1,
                alpha = -beta,
                beta = -alpha,
                candidateLimit = candidateLimit
            )
        }

        // Search the most promising moves first, optionally limited to the best few.
        val candidates = moves
            .sortedByDescending { coordinate -> evaluateNormalMove(board, player, coordinate) }
            .let { ordered ->
                if (candidateLimit == Int.MAX_VALUE || candidateLimit >= ordered.size) {
                    ordered
                } else {
                    // Moves past the limit are never searched. With 15 legal moves and a limit of
                    // 12, the three lowest-ordered moves are dropped.
                    ordered.take(candidateLimit)
                }
            }

        // best starts at the minimum so the first searched move replaces it. The returned value is
        // the best seen and is not clamped to the window.
        var best = Int.MIN_VALUE
        var searchAlpha = alpha

        for (coordinate in candidates) {
            // A move that applyMove rejects leaves best and the window unchanged.
            val result = ReversiEngine.applyMove(board, player, GameMove(coordinate)) ?: continue
            val value = if (result.gameEnded) {
                // A game-ending move is scored from the mover's view by the final disc counts.
                terminalScore(result.board, player)
            } else {
                -negamax(
                    board = result.board,
                    player = ReversiEngine.opponentOf(player),
                    perspective = perspective,
                    depth = depth - 1,
                    alpha = -beta,
                    beta = -searchAlpha,
                    candidateLimit = candidateLimit
                )
            }

            if (value > best) {
                best = value
            }
            if (value > searchAlpha) {
                searchAlpha = value
            }
            // Once the mover's value reaches beta, the parent will avoid this line, so the
            // remaining candidates are skipped. With beta 50, a move worth 60 stops the loop and
            // 60 is returned.
            if (searchAlpha >= beta) {
                break
            }
        }

        return best
    }

    /**
     * Returns ±200_000 for a win or loss from perspective and 0 for equal counts, whatever the
     * margin.
     */
    private fun terminalScore(board: BoardGrid, perspective: Disc): Int {
        val summary = ReversiEngine.score(board)
        val winner = when {
            summary.black > summary.white -> Disc.BLACK
            summary.white > summary.black -> Disc.WHITE
            else -> return 0
        }
        return if (winner == perspective) 200_000 else -200_000
    }

    /**
     * Empty cells are null, so counting nulls gives the number of unplayed squares.
     */
    private fun emptyCellCount(board: BoardGrid): Int {
        return board.sumOf { row ->
            row.count { cell -> cell == null }
        }
    }

    /**
     * Null for an empty cell. Callers compare the result with player and opponent, so null falls
     * into their else branches.
     */
    private fun ownerAt(board: BoardGrid, row: Int, column: Int): Disc? {
        return board[row][column]?.owner
    }

    /**
     * Scores a position for player as a weighted sum of difference terms, each positive when
     * player is ahead, with the weights chosen by game phase.
     */
    private fun evaluateBoard(board: BoardGrid, player: Disc): Int {
        val opponent = ReversiEngine.opponentOf(player)
        val phase = gamePhase(board)
        val summary = ReversiEngine.score(board)
        val discDiff = when (player) {
            Disc.BLACK -> summary.black - summary.white
            Disc.WHITE -> summary.white - summary.black
            Disc.EMPTY -> 0
        }

        var positionalScore = 0
        for (row in board.indices) {
            for (column in board[row].indices) {
                positionalScore += when (ownerAt(board, row, column)) {
                    player -> weights[row][column]
                    opponent -> -weights[row][column]
                    else -> 0
                }
            }
        }

        val corners = listOf(0 to 0, 0 to board.lastIndex, board.lastIndex to 0, board.lastIndex to board.lastIndex)
        // Each owned corner adds 40 and each opponent corner subtracts 40. Corners also count in
        // cornerAdjacency (18 each) and positionalScore (100 each), so one corner feeds three
        // terms.
        val cornerOwnership = corners.sumOf { (row, column) ->
            when (ownerAt(board, row, column)) {
                player -> 40
                opponent -> -40
                else -> 0
            }
        }
        val cornerAdjacency = cornerAdjacencyScore(board, player, opponent)

        val mobility = ReversiEngine.legalMoves(board, player).size -
            ReversiEngine.legalMoves(board, opponent).size
        val potentialMobility = potentialMobility(board, player) - potentialMobility(board, opponent)
        // Frontier is opponent minus player because having fewer discs next to empty squares
        // counts in player's favour.
        val frontierDiff = frontierDiscs(board, opponent) - frontierDiscs(board, player)
        val stableEdgeDiff = stableEdgeDiscs(board, player) - stableEdgeDiscs(board, opponent)
        // +1 when the number of empty cells is odd and -1 when it is even, whichever side is to
        // move. Only the endgame weights use it.
        val parity = if (emptyCellCount(board) % 2 == 1) 1 else -1

        // Corner, edge-run and disc weights rise toward the endgame, while mobility, potential
        // mobility, frontier and adjacency weights fall.
        return when (phase) {
            GamePhase.OPENING -> {
                cornerOwnership * 60 +
                    cornerAdjacency * 22 +
                    mobility * 14 +
                    potentialMobility * 9 +
                    frontierDiff * 8 +
                    positionalScore * 2 +
                    stableEdgeDiff * 18 +
                    discDiff
            }

            GamePhase.MIDGAME -> {
                cornerOwnership * 72 +
                    cornerAdjacency * 20 +
                    mobility * 11 +
                    potentialMobility * 8 +
                    frontierDiff * 7 +
                    positionalScore * 2 +
                    stableEdgeDiff * 26 +
                    discDiff * 4
            }

            GamePhase.ENDGAME -> {
                cornerOwnership * 90 +
                    cornerAdjacency * 12 +
                    mobility * 6 +
                    potentialMobility * 3 +
                    frontierDiff * 4 +
                    positionalScore +
                    stableEdgeDiff * 34 +
                    discDiff * 14 +
                    parity * 8
            }
        }
    }

    /**
     * More than 40 empty cells is the opening, 15 to 40 the midgame, and 14 or fewer the endgame.
     * HARD uses the same boundary of 14 to deepen its search.
     */
    private fun gamePhase(board: BoardGrid): GamePhase {
        val emptyCells = emptyCellCount(board)
        return when {
            emptyCells > 40 -> GamePhase.OPENING
            emptyCells > 14 -> GamePhase.MIDGAME
            else -> GamePhase.ENDGAME
        }
    }

    // Rewards owned corners and penalizes discs next to a still empty corner.
    private fun cornerAdjacencyScore(board: BoardGrid, player: Disc, opponent: Disc): Int {
        val lastIndex = board.lastIndex
        // Each entry: corner, its edge neighbours, its diagonal neighbour.
        val patterns = listOf(
            Triple(0 to 0, listOf(0 to 1, 1 to 0), 1 to 1),
            Triple(0 to lastIndex, listOf(0 to (lastIndex - 1), 1 to lastIndex), 1 to (lastIndex - 1)),
            Triple(lastIndex to 0, listOf(lastIndex to 1, (lastIndex - 1) to 0), (lastIndex - 1) to 1),
            Triple(
                lastIndex to lastIndex,
                listOf(lastIndex to (lastIndex - 1), (lastIndex - 1) to lastIndex),
                (lastIndex - 1) to (lastIndex - 1)
            )
        )

        var score = 0
        // An owned corner settles its pattern and its neighbours are skipped. Only an empty corner
        // looks at the three squares around it.
        for ((corner, adjacent, diagonal) in patterns) {
            val cornerOwner = ownerAt(board, corner.first, corner.second)
            if (cornerOwner == player) {
                score += 18
                continue
            }
            if (cornerOwner == opponent) {
                score -= 18
                continue
            }

            var local = 0
            for ((row, column) in adjacent) {
                when (ownerAt(board, row, column)) {
                    player -> local -= 14
                    opponent -> local += 14
                    else -> Unit
                }
            }
            // Example with an empty corner: player on the diagonal and on one edge neighbour,
            // opponent on the other, gives -26 - 14 + 14 = -26.
            when (ownerAt(board, diagonal.first, diagonal.second)) {
                player -> local -= 26
                opponent -> local += 26
                else -> Unit
            }
            score += local
        }
        return score
    }

    // Number of distinct empty cells adjacent to opponent discs.
    private fun potentialMobility(board: BoardGrid, player: Disc): Int {
        val opponent = ReversiEngine.opponentOf(player)
        val moves = mutableSetOf<CellCoordinate>()
        for (row in board.indices) {
            for (column in board[row].indices) {
                // Only opponent discs are scanned, and their empty neighbours are counted as
                // squares player might later reach.
                if (ownerAt(board, row, column) != opponent) {
                    continue
                }
                for (dr in -1..1) {
                    for (dc in -1..1) {
                        if (dr == 0 && dc == 0) {
                            continue
                        }
                        val nextRow = row + dr
                        val nextColumn = column + dc
                        if (
                            nextRow !in board.indices ||
                            nextColumn !in board[row].indices ||
                            board[nextRow][nextColumn] != null
                        ) {
                            continue
                        }
                        // The set drops duplicates, so an empty cell touching three opponent discs
                        // counts once.
                        moves += CellCoordinate(nextRow, nextColumn)
                    }
                }
            }
        }
        return moves.size
    }

    // Number of the player's discs that touch at least one empty cell.
    private fun frontierDiscs(board: BoardGrid, player: Disc): Int {
        var count = 0
        for (row in board.indices) {
            for (column in board[row].indices) {
                if (ownerAt(board, row, column) != player) {
                    continue
                }
                var frontier = false
                for (dr in -1..1) {
                    for (dc in -1..1) {
                        if (dr == 0 && dc == 0) {
                            continue
                        }
                        val nextRow = row + dr
                        val nextColumn = column + dc
                        if (
                            nextRow in board.indices &&
                            nextColumn in board[row].indices &&
                            board[nextRow][nextColumn] == null
                        ) {
                            frontier = true
                            // This break leaves only the column loop. The check below leaves the
                            // row loop, so each disc is counted at most once.
                            break
                        }
                    }
                    if (frontier) {
                        break
                    }
                }
                if (frontier) {
                    count += 1
                }
            }
        }
        return count
    }

    // Counts unbroken runs along both edges from each owned corner; the corner itself is counted once.
    private fun stableEdgeDiscs(board: BoardGrid, player: Disc): Int {
        val lastIndex = board.lastIndex
        var stable = 0
        val topLeft = ownerAt(board, 0, 0)
        val topRight = ownerAt(board, 0, lastIndex)
        val bottomLeft = ownerAt(board, lastIndex, 0)
        val bottomRight = ownerAt(board, lastIndex, lastIndex)

        if (topLeft == player) {
            stable += countStableRun(board, player, 0, 0, 0, 1)
            // The second run starts at the same corner, so subtracting 1 stops the corner being
            // counted twice. A corner with two more discs along the row and one down the column
            // gives 3 + (2 - 1) = 4.
            stable += countStableRun(board, player, 0, 0, 1, 0) - 1
        }
        if (topRight == player) {
            stable += countStableRun(board, player, 0, lastIndex, 0, -1)
            stable += countStableRun(board, player, 0, lastIndex, 1, 0) - 1
        }
        if (bottomLeft == player) {
            stable += countStableRun(board, player, lastIndex, 0, 0, 1)
            stable += countStableRun(board, player, lastIndex, 0, -1, 0) - 1
        }
        if (bottomRight == player) {
            stable += countStableRun(board, player, lastIndex, lastIndex, 0, -1)
            stable += countStableRun(board, player, lastIndex, lastIndex, -1, 0) - 1
        }
        return stable
    }

    /**
     * Counts consecutive player discs from the start cell in the step direction, stopping at the
     * board edge or at the first cell player does not own. It is called only with an owned corner
     * as the start, so it returns at least 1.
     */
    private fun countStableRun(
        board: BoardGrid,
        player: Disc,
        startRow: Int,
        startColumn: Int,
        rowStep: Int,
        columnStep: Int
    ): Int {
        var count = 0
        var row = startRow
        var column = startColumn
        while (
            row in board.indices &&
            column in board[startRow].indices &&
            ownerAt(board, row, column) == player
        ) {
            count += 1
            row += rowStep
            column += columnStep
        }
        return count
    }

    /**
     * Result of profileFor. searchDepth and candidateLimit are read only for SEARCH, and a
     * candidateLimit of Int.MAX_VALUE means every legal move is searched.
     */
    data class ReversiAiProfile(
        val strategy: ReversiAiStrategy,
        val searchDepth: Int,
        val candidateLimit: Int
    )

    /**
     * Selects the scorer in chooseMove: evaluateBeginnerMove for BEGINNER, evaluateNormalMove for
     * POSITIONAL and evaluateSearchMove for SEARCH.
     */
    enum class ReversiAiStrategy {
        BEGINNER,
        POSITIONAL,
        SEARCH
    }

    /**
     * Chosen by gamePhase from the number of empty cells, and selects the weight set in
     * evaluateBoard.
     */
    private enum class GamePhase {
        OPENING,
        MIDGAME,
        ENDGAME
    }
}

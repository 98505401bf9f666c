/*
 * Picks a Gomoku move for one player through a fixed ladder of checks. It first takes its own
 * immediate win, then blocks the opponent's immediate win, then answers fours or double threats,
 * and at HARD and above plays a forcing attack. Only if none of these applies does it rank nearby
 * empty cells and choose by difficulty. Each trial move is simulated through
 * GomokuEngine.applyMove, and the result board is read through a nine-cell string pattern per
 * direction or through whole-board run scoring. HARD and MASTER add an alpha-beta negamax
 * lookahead whose depth and width come from profileFor.
 */
package com.evvalin.reversi.game

import com.evvalin.reversi.games.AiDifficulty
import kotlin.math.abs

object SimpleGomokuAiEngine {
    /**
     * dx steps the row and dy steps the column. Every scan also walks each pair negated, so these
     * four pairs cover rows, columns and both diagonals.
     */
    private val directions = listOf(
        1 to 0,
        0 to 1,
        1 to 1,
        1 to -1,
    )

    /**
     * Returns null only when neither the nearby-cell scan nor GomokuEngine.legalMoves yields a
     * cell.
     */
    fun chooseMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        difficulty: AiDifficulty = AiDifficulty.NORMAL,
    ): GameMove? {
        // Keeps empty cells within the difficulty's radius of any stone. On an empty board
        // candidateMoves gives only the centre. If the filter leaves nothing, every legal move is
        // used instead.
        val candidates = candidateMoves(board, searchRadiusFor(difficulty)).filter { board[it.row][it.column] == null }
            .ifEmpty { GomokuEngine.legalMoves(board, player).toList() }
        if (candidates.isEmpty()) return null

        // The order of these checks matters: winning now beats blocking, and blocking a one-move
        // loss beats the heuristic defense and attack.
        findImmediateWinningMove(board, player, candidates)?.let { return GameMove(it) }
        val opponent = GomokuEngine.opponentOf(player)
        findImmediateWinningMove(board, opponent, candidates)?.let { return GameMove(it) }
        forcedDefenseMove(board, player, opponent, candidates)?.let { return GameMove(it) }
        findForcingAttackMove(board, player, candidates, difficulty)?.let { return GameMove(it) }

        val profile = profileFor(difficulty)
        // Ranks by the cheap local heuristic and keeps the best candidateLimit cells, e.g. 12 for
        // NORMAL and 16 for MASTER, before any costlier scoring.
        val scopedCandidates = candidates.sortedByDescending {
            localMoveScore(board, it, player, opponent, difficulty)
        }.take(profile.candidateLimit)
        if (scopedCandidates.isEmpty()) return null

        return when (difficulty) {
            // localMoveScore is the sort key, and maxByOrNull keeps the first maximum, so EASY
            // plays the cell that the sort put first.
            AiDifficulty.EASY -> scopedCandidates.maxByOrNull {
                localMoveScore(board, it, player, opponent, difficulty)
            }?.let(::GameMove)

            AiDifficulty.NORMAL -> scopedCandidates.maxByOrNull {
                evaluateMove(board, it, player, difficulty)
            }?.let(::GameMove)

            // A candidate's value is the static evaluation of the board after it, minus the
            // negamax value of the position with the opponent to move.
            AiDifficulty.HARD, AiDifficulty.MASTER -> scopedCandidates.maxByOrNull { candidate ->
                val result = GomokuEngine.applyMove(board, player, GameMove(candidate)) ?: return@maxByOrNull Int.MIN_VALUE
                // With HARD's depth of 2 this searches one more ply and with MASTER's 3 two more.
                // The bounds are a quarter of the Int range so that negating them in recursion
                // cannot overflow.
                val searchDepth = (profile.depth - 1).coerceAtLeast(0)
                val opponentBest = negamax(
                    board = result.board,
                    player = opponent,
                    perspective = player,
                    depth = searchDepth,
                    alpha = Int.MIN_VALUE / 4,
                    beta = Int.MAX_VALUE / 4,
                    candidateLimit = profile.searchWidth,
                )
                evaluateBoard(result.board, player) - opponentBest
            }?.let(::GameMove)
        }
    }

    /**
     * Takes the first qualifying move in list order. It needs both the game to end and this player
     * to be the winner, so a move that ends the game any other way does not count.
     */
    private fun findImmediateWinningMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        moves: List<CellCoordinate>,
    ): CellCoordinate? =
        moves.firstOrNull {
            val result = GomokuEngine.applyMove(board, player, GameMove(it))
            result != null && result.gameEnded && GomokuEngine.winner(result.board) == player
        }

    /**
     * Collects every cell where the opponent would make at least a four or two forcing directions.
     * It then picks the own move that maximises evaluation minus twice the strongest reply still
     * open at those cells. That pick is returned only if, after it, no threat cell gives the
     * opponent a win, an open four or two forcing directions. Otherwise it returns null and
     * chooseMove falls through.
     */
    private fun forcedDefenseMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        opponent: Disc,
        moves: List<CellCoordinate>,
    ): CellCoordinate? {
        val immediateThreats = moves.filter { move ->
            val result = GomokuEngine.applyMove(board, opponent, GameMove(move)) ?: return@filter false
            val profile = threatProfile(result.board, move, opponent)
            // fourScore is the threshold, so open fours and fives, which score higher, also
            // qualify.
            profile.score >= fourScore || profile.forcingThreatCount >= 2
        }
        if (immediateThreats.isEmpty()) return null

        return moves.maxByOrNull { move ->
            val result = GomokuEngine.applyMove(board, player, GameMove(move)) ?: return@maxByOrNull Int.MIN_VALUE
            val threatReplyPenalty = immediateThreats.maxOf { threatMove ->
                if (result.board[threatMove.row][threatMove.column] != null) return@maxOf 0
                val replyResult = GomokuEngine.applyMove(result.board, opponent, GameMove(threatMove)) ?: return@maxOf 0
                val replyProfile = threatProfile(replyResult.board, threatMove, opponent)
                replyProfile.score + (replyProfile.forcingThreatCount * 18_000)
            }
            evaluateBoard(result.board, player) - (threatReplyPenalty * 2)
        }?.takeIf { candidate ->
            val result = GomokuEngine.applyMove(board, player, GameMove(candidate)) ?: return@takeIf false
            immediateThreats.all { threat ->
                if (result.board[threat.row][threat.column] != null) return@all true
                val response = GomokuEngine.applyMove(result.board, opponent, GameMove(threat)) ?: return@all true
                // A reply that wins outright rejects the candidate, whatever its pattern score.
                if (response.gameEnded && GomokuEngine.winner(response.board) == opponent) return@all false
                val profile = threatProfile(response.board, threat, opponent)
                // A reply that leaves only a closed four with a single forcing direction is
                // tolerated here.
                profile.score < openFourScore && profile.forcingThreatCount < 2
            }
        }
    }

    /**
     * Difficulties ordered before HARD in AiDifficulty return null at once.
     */
    private fun findForcingAttackMove(
        board: List<List<BoardPiece?>>,
        player: Disc,
        moves: List<CellCoordinate>,
        difficulty: AiDifficulty,
    ): CellCoordinate? {
        if (difficulty < AiDifficulty.HARD) return null
        // The bonuses push an open four (+80_000) or a double forcing threat (+60_000) above a
        // plain score in the ranking.
        return moves.maxByOrNull { move ->
            val result = GomokuEngine.applyMove(board, player, GameMove(move)) ?: return@maxByOrNull Int.MIN_VALUE
            val profile = threatProfile(result.board, move, player)
            when {
                profile.score >= openFourScore -> profile.score + 80_000
                profile.forcingThreatCount >= 2 -> profile.score + 60_000
                else -> profile.score
            }
        }?.takeIf { candidate ->
            val result = GomokuEngine.applyMove(board, player, GameMove(candidate)) ?: return@takeIf false
            val profile = threatProfile(result.board, candidate, player)
            profile.score >= openFourScore || profile.forcingThreatCount >= 2
        }
    }

    /**
     * Scores one move by its resulting board plus its own threat. blockValue scores the same cell
     * for the opponent, because linePattern always reads the move cell as the target's stone. That
     * measures how strong a line this stone denies the opponent.
     */
    private fun evaluateMove(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        player: Disc,
        difficulty: AiDifficulty,
    ): Int {
        val result = GomokuEngine.applyMove(board, player, GameMove(move)) ?: return Int.MIN_VALUE
        // Any move that ends the game gets the top value, without further scoring.
        if (result.gameEnded) return 1_000_000

        val baseEvaluation = evaluateBoard(result.board, player)
        val ownThreat = threatProfile(result.board, move, player)
        val blockValue = threatProfile(result.board, move, GomokuEngine.opponentOf(player))
        val centerBonus = centerWeight(move, board.size)

        return when (difficulty) {
            AiDifficulty.EASY -> {
                (ownThreat.score + (ownThreat.forcingThreatCount * 10_000)) + centerBonus
            }
            AiDifficulty.NORMAL -> {
                baseEvaluation +
                    (ownThreat.score + (ownThreat.forcingThreatCount * 10_000)) +
                    ((blockValue.score / 2) + (blockValue.forcingThreatCount * 6_000)) +
                    centerBonus
            }
            // HARD and MASTER double the own-threat term and add 2_500 for each open-three
            // direction.
            AiDifficulty.HARD, AiDifficulty.MASTER -> {
                baseEvaluation +
                    (ownThreat.score + (ownThreat.forcingThreatCount * 10_000)) * 2 +
                    ((blockValue.score / 2) + (blockValue.forcingThreatCount * 6_000)) +
                    centerBonus +
                    ownThreat.openThreeCount * 2_500
            }
        }
    }

    /**
     * Negamax with alpha-beta over at most candidateLimit moves per node, radius 2, ordered by the
     * HARD local heuristic. Scores are always from perspective's side: a win is ±1_000_000 and a
     * depth-0 leaf gets the static evaluation. If every listed move is illegal, it returns
     * Int.MIN_VALUE / 4.
     */
    private fun negamax(
        board: List<List<BoardPiece?>>,
        player: Disc,
        perspective: Disc,
        depth: Int,
        alpha: Int,
        beta: Int,
        candidateLimit: Int,
    ): Int {
        val winner = GomokuEngine.winner(board)
        if (winner != null) {
            // A finished board is checked before depth, so wins found at the leaves still score
            // ±1_000_000.
            return if (winner == perspective) 1_000_000 else -1_000_000
        }
        if (depth <= 0) {
            return evaluateBoard(board, perspective)
        }

        val nextPlayer = GomokuEngine.opponentOf(player)
        val moves = candidateMoves(board)
            .filter { board[it.row][it.column] == null }
            .sortedByDescending { localMoveScore(board, it, player, nextPlayer, AiDifficulty.HARD) }
            .take(candidateLimit)
        // With no empty cell near the stones, the node falls back to a static evaluation instead
        // of Int.MIN_VALUE / 4.
        if (moves.isEmpty()) return evaluateBoard(board, perspective)

        var bestScore = Int.MIN_VALUE / 4
        var currentAlpha = alpha
        for (move in moves) {
            val result = GomokuEngine.applyMove(board, player, GameMove(move)) ?: continue
            // A move that ends the game is scored as a win for the mover, with no recursion.
            val score = if (result.gameEnded) {
                if (player == perspective) 1_000_000 else -1_000_000
            } else {
                -negamax(result.board, nextPlayer, perspective, depth - 1, -beta, -currentAlpha, candidateLimit)
            }

            if (score > bestScore) {
                bestScore = score
            }
            if (score > currentAlpha) {
                currentAlpha = score
            }
            // Once the running alpha reaches beta, the remaining, lower-ranked moves are skipped.
            if (currentAlpha >= beta) {
                break
            }
        }

        return bestScore
    }

    /**
     * Each extra stone is worth 16, plus own run scores minus the opponent's. For Disc.EMPTY the
     * stone term is 0.
     */
    private fun evaluateBoard(
        board: List<List<BoardPiece?>>,
        perspective: Disc,
    ): Int {
        val opponent = GomokuEngine.opponentOf(perspective)
        val score = GomokuEngine.score(board)
        val stoneDifference = when (perspective) {
            Disc.BLACK -> score.black - score.white
            Disc.WHITE -> score.white - score.black
            Disc.EMPTY -> 0
        }
        val selfLineScore = evaluateLines(board, perspective)
        val opponentLineScore = evaluateLines(board, opponent)
        return (stoneDifference * 16) + selfLineScore - opponentLineScore
    }

    /**
     * Sums patternScore over every maximal run of target stones in each direction.
     */
    private fun evaluateLines(
        board: List<List<BoardPiece?>>,
        target: Disc,
    ): Int {
        var total = 0
        for (row in board.indices) {
            for (column in board[row].indices) {
                val piece = board[row][column]
                if (piece?.owner != target) continue

                val start = CellCoordinate(row, column)
                for ((dx, dy) in directions) {
                    val previous = CellCoordinate(row - dx, column - dy)
                    // A stone whose predecessor in this direction is the same colour is skipped,
                    // so a run of three is scored once from its first stone, not three times.
                    if (previous.row in board.indices && previous.column in board[row].indices && board[previous.row][previous.column]?.owner == target) {
                        continue
                    }
                    total += scoreSequence(board, start, target, dx, dy)
                }
            }
        }
        return total
    }

    /**
     * Counts consecutive target stones from from, then checks whether the cell just past each end
     * is empty. Example: three in a row with both ends empty gives openThreeScore 18_000. If one
     * end is the edge or an opponent stone, it gives threeScore 5_500.
     */
    private fun scoreSequence(
        board: List<List<BoardPiece?>>,
        from: CellCoordinate,
        target: Disc,
        dx: Int,
        dy: Int,
    ): Int {
        var row = from.row
        var column = from.column
        var count = 0

        while (row in board.indices && column in board[row].indices && board[row][column]?.owner == target) {
            count += 1
            row += dx
            column += dy
        }

        // The forward column is bounds-checked against the starting row's width.
        val openEndForward = row in board.indices &&
            column in board[from.row].indices && board[row][column] == null

        val backwardRow = from.row - dx
        val backwardColumn = from.column - dy
        val openEndBackward = backwardRow in board.indices &&
            backwardColumn in board[from.row].indices &&
            board[backwardRow][backwardColumn] == null

        val openEnds = listOf(openEndForward, openEndBackward).count { it }
        return patternScore(count, openEnds)
    }

    /**
     * Returns only the strongest single-direction score of threatProfile for a stone already on
     * the board.
     */
    private fun lineThreatScore(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
    ): Int {
        return threatProfile(board, move, target).score
    }

    /**
     * On an empty board it returns only the centre (size / 2 on both axes). Otherwise it returns
     * every empty cell within a square of the given radius around any stone. Example: one stone
     * mid-board with radius 2 yields 24 cells.
     */
    private fun candidateMoves(
        board: List<List<BoardPiece?>>,
        radius: Int = 2,
    ): List<CellCoordinate> {
        val occupied = board.any { row -> row.any { it != null } }
        if (!occupied) {
            val center = board.size / 2
            return listOf(CellCoordinate(center, center))
        }

        // LinkedHashSet drops duplicates from overlapping squares and keeps row-major discovery
        // order. findImmediateWinningMove takes the first match in that order.
        val candidates = LinkedHashSet<CellCoordinate>()
        for (row in board.indices) {
            for (column in board[row].indices) {
                if (board[row][column] == null) continue
                for (nextRow in (row - radius)..(row + radius)) {
                    for (nextColumn in (column - radius)..(column + radius)) {
                        if (nextRow !in board.indices || nextColumn !in board[row].indices) continue
                        if (board[nextRow][nextColumn] == null) {
                            candidates += CellCoordinate(nextRow, nextColumn)
                        }
                    }
                }
            }
        }
        return candidates.toList()
    }

    /**
     * A cheap ordering heuristic used both at the root and inside negamax. It adds a centre bonus,
     * three times the own threat (8_000 per forcing direction) and twice the blocking value (7_000
     * per forcing direction). It also counts stones in the 5x5 window around the cell, 20 each for
     * own and 16 each for opponent.
     */
    private fun localMoveScore(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        player: Disc,
        opponent: Disc,
        difficulty: AiDifficulty,
    ): Int {
        val centerBonus = centerWeight(move, board.size)
        val ownThreat = threatProfileWithVirtualStone(board, move, player)
        val blockValue = threatProfileWithVirtualStone(board, move, opponent)
        val proximityBonus = nearbyStoneCount(board, move, player) * 20 + nearbyStoneCount(board, move, opponent) * 16
        // Only difficulties ordered at or after HARD get the double-threat and open-four bonuses
        // (24_000 per open-four direction).
        val doubleThreatBonus = if (difficulty >= AiDifficulty.HARD) {
            doubleThreatBonus(board, move, player) + (ownThreat.openFourCount * 24_000)
        } else {
            0
        }
        return centerBonus +
            (ownThreat.score + (ownThreat.forcingThreatCount * 8_000)) * 3 +
            (blockValue.score + (blockValue.forcingThreatCount * 7_000)) * 2 +
            proximityBonus +
            doubleThreatBonus
    }

    /**
     * Two open-four directions earn 64_000. Two forcing directions of any kind earn 40_000. An
     * illegal move earns 0.
     */
    private fun doubleThreatBonus(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        player: Disc,
    ): Int {
        val result = GomokuEngine.applyMove(board, player, GameMove(move)) ?: return 0
        val profile = threatProfile(result.board, move, player)
        return when {
            profile.openFourCount >= 2 -> 64_000
            profile.forcingThreatCount >= 2 -> 40_000
            else -> 0
        }
    }

    private fun lineThreatScoreWithVirtualStone(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
    ): Int = threatProfileWithVirtualStone(board, move, target).score

    /**
     * Places a hypothetical target stone and profiles it. An occupied or illegal cell gets score
     * Int.MIN_VALUE with zero counts.
     */
    private fun threatProfileWithVirtualStone(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
    ): ThreatProfile {
        if (board[move.row][move.column] != null) {
            return ThreatProfile(Int.MIN_VALUE, 0, 0, 0)
        }
        val result = GomokuEngine.applyMove(board, target, GameMove(move))
            ?: return ThreatProfile(Int.MIN_VALUE, 0, 0, 0)
        return threatProfile(result.board, move, target)
    }

    /**
     * Counts target stones in the 5x5 square around move, excluding move itself and off-board
     * cells.
     */
    private fun nearbyStoneCount(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
    ): Int {
        var count = 0
        for (row in (move.row - 2)..(move.row + 2)) {
            for (column in (move.column - 2)..(move.column + 2)) {
                if (row !in board.indices || column !in board[row].indices) continue
                if (row == move.row && column == move.column) continue
                if (board[row][column]?.owner == target) count += 1
            }
        }
        return count
    }

    /**
     * Manhattan distance from the centre costs 4 per step. Example on a 15-wide board: (3, 10) is
     * 4 + 3 = 7 away and scores 72, while corner (0, 0) scores 44. On large enough boards the
     * value goes negative.
     */
    private fun centerWeight(
        move: CellCoordinate,
        boardSize: Int,
    ): Int {
        val center = boardSize / 2
        val distance = abs(move.row - center) + abs(move.column - center)
        return 100 - (distance * 4)
    }

    /**
     * Reports whether the cell steps + 1 positions from move in this direction is on the board and
     * empty. Column bounds come from row 0.
     */
    private fun isOpenEnd(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        dx: Int,
        dy: Int,
        steps: Int,
    ): Boolean {
        val row = move.row + (dx * (steps + 1))
        val column = move.column + (dy * (steps + 1))
        return row in board.indices && column in board[0].indices && board[row][column] == null
    }

    /**
     * Counts consecutive target stones starting one step beyond move, so move itself is not
     * included.
     */
    private fun countDirection(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
        dx: Int,
        dy: Int,
    ): Int {
        var row = move.row + dx
        var column = move.column + dy
        var count = 0
        while (row in board.indices && column in board[0].indices && board[row][column]?.owner == target) {
            count += 1
            row += dx
            column += dy
        }
        return count
    }

    /**
     * score is the best single direction, not a sum. forcingThreatCount is the number of
     * directions scoring at least openThreeScore. Example: an open three across and a closed four
     * diagonally give score 82_000 and forcingThreatCount 2.
     */
    private fun threatProfile(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
    ): ThreatProfile {
        var total = 0
        var forcingThreatCount = 0
        var openFourCount = 0
        var openThreeCount = 0
        for ((dx, dy) in directions) {
            val line = linePattern(board, move, target, dx, dy)
            val score = directionalThreatScore(line)
            if (score > total) total = score
            if (score >= openThreeScore) forcingThreatCount += 1
            if (containsOpenFour(line)) openFourCount += 1
            if (containsOpenThree(line)) openThreeCount += 1
        }
        return ThreatProfile(total, forcingThreatCount, openFourCount, openThreeCount)
    }

    // Encodes the nine cells around the move: '0' empty, '1' own stone (or the move), '2' blocked.
    private fun linePattern(
        board: List<List<BoardPiece?>>,
        move: CellCoordinate,
        target: Disc,
        dx: Int,
        dy: Int,
    ): String = buildString {
        // Off-board cells read as '2', so a line against the edge reads like one against an
        // opponent stone.
        for (offset in -4..4) {
            val row = move.row + (dx * offset)
            val column = move.column + (dy * offset)
            val cell = when {
                row !in board.indices || column !in board[0].indices -> '2'
                // The centre check comes before the board lookup, so the move cell reads as the
                // target's even if it holds another stone. evaluateMove's blockValue relies on
                // this.
                offset == 0 -> '1'
                board[row][column] == null -> '0'
                board[row][column]?.owner == target -> '1'
                else -> '2'
            }
            append(cell)
        }
    }

    /**
     * The checks run from strongest to weakest and the first match wins. Example: "001110200"
     * matches no five or four, then matches "001110" as an open three.
     */
    private fun directionalThreatScore(line: String): Int {
        return when {
            line.contains("11111") -> fiveScore
            containsOpenFour(line) -> openFourScore
            containsClosedFour(line) -> fourScore
            containsOpenThree(line) -> openThreeScore
            containsClosedThree(line) -> threeScore
            containsOpenTwo(line) -> openTwoScore
            containsClosedTwo(line) -> twoScore
            else -> 0
        }
    }

    /**
     * Both checks accept only "011110": with zeros at both ends and exactly two zeros, the middle
     * four cells must all be stones.
     */
    private fun containsOpenFour(line: String): Boolean {
        if (line.contains("011110")) return true
        return segmentsOfLength(line, 6).any { segment ->
            segment.first() == '0' &&
                segment.last() == '0' &&
                segment.count { it == '1' } == 4 &&
                segment.count { it == '0' } == 2
        }
    }

    /**
     * Any 5-window with four stones and one gap, such as "11011" or "01111". Open fours also
     * match, but directionalThreatScore tests them first.
     */
    private fun containsClosedFour(line: String): Boolean {
        return segmentsOfLength(line, 5).any { segment ->
            segment.count { it == '1' } == 4 && segment.count { it == '0' } == 1 && !segment.contains('2')
        }
    }

    /**
     * Matches the four listed 6-windows, or a 7-window with empty ends, three stones, four gaps
     * and no block, such as "0101010" or "0011100".
     */
    private fun containsOpenThree(line: String): Boolean {
        if (segmentsOfLength(line, 6).any { it == "011100" || it == "001110" || it == "010110" || it == "011010" }) {
            return true
        }
        return segmentsOfLength(line, 7).any { segment ->
            segment.first() == '0' &&
                segment.last() == '0' &&
                segment.count { it == '1' } == 3 &&
                segment.count { it == '0' } == 4 &&
                !segment.contains('2')
        }
    }

    /**
     * Any 5-window with three stones and two gaps and no block, e.g. "10101" or "01110".
     */
    private fun containsClosedThree(line: String): Boolean {
        return segmentsOfLength(line, 5).any { segment ->
            segment.count { it == '1' } == 3 && segment.count { it == '0' } == 2 && !segment.contains('2')
        }
    }

    /**
     * A 5-window with empty ends and two stones among its middle cells, e.g. "01100" or "01010".
     */
    private fun containsOpenTwo(line: String): Boolean {
        return segmentsOfLength(line, 5).any { segment ->
            segment.first() == '0' &&
                segment.last() == '0' &&
                segment.count { it == '1' } == 2 &&
                segment.count { it == '0' } == 3 &&
                !segment.contains('2')
        }
    }

    /**
     * Any 4-window with two stones and two gaps, e.g. "1010" or "0110".
     */
    private fun containsClosedTwo(line: String): Boolean {
        return segmentsOfLength(line, 4).any { segment ->
            segment.count { it == '1' } == 2 && segment.count { it == '0' } == 2 && !segment.contains('2')
        }
    }

    /**
     * Yields every window of the given length lazily. A nine-cell line and length 6 give four
     * windows, starting at 0 through 3. It yields nothing if the line is shorter than the length.
     */
    private fun segmentsOfLength(line: String, length: Int): Sequence<String> {
        if (line.length < length) return emptySequence()
        return sequence {
            for (start in 0..(line.length - length)) {
                yield(line.substring(start, start + length))
            }
        }
    }

    /**
     * HARD and MASTER consider empty cells up to three steps from any stone. EASY and NORMAL
     * consider up to two.
     */
    private fun searchRadiusFor(difficulty: AiDifficulty): Int = when (difficulty) {
        AiDifficulty.EASY -> 2
        AiDifficulty.NORMAL -> 2
        AiDifficulty.HARD -> 3
        AiDifficulty.MASTER -> 3
    }

    /**
     * depth is read only by the HARD and MASTER lookahead. candidateLimit caps the root shortlist,
     * and searchWidth caps the moves tried at each negamax node.
     */
    internal fun profileFor(difficulty: AiDifficulty): SearchProfile = when (difficulty) {
        AiDifficulty.EASY -> SearchProfile(depth = 0, candidateLimit = 8, searchWidth = 6)
        AiDifficulty.NORMAL -> SearchProfile(depth = 1, candidateLimit = 12, searchWidth = 8)
        AiDifficulty.HARD -> SearchProfile(depth = 2, candidateLimit = 14, searchWidth = 10)
        AiDifficulty.MASTER -> SearchProfile(depth = 3, candidateLimit = 16, searchWidth = 12)
    }

    /**
     * Scores one run by its length and number of empty ends. Five or more always scores fiveScore.
     * A lone stone with both ends open scores 40. Any shorter run with no open end scores 0.
     */
    private fun patternScore(
        count: Int,
        openEnds: Int,
    ): Int = when {
        count >= 5 -> fiveScore
        count == 4 && openEnds == 2 -> openFourScore
        count == 4 && openEnds == 1 -> fourScore
        count == 3 && openEnds == 2 -> openThreeScore
        count == 3 && openEnds == 1 -> threeScore
        count == 2 && openEnds == 2 -> openTwoScore
        count == 2 && openEnds == 1 -> twoScore
        count == 1 && openEnds == 2 -> 40
        else -> 0
    }

    /**
     * The threat checks use these values as thresholds, for example score >= fourScore, so their
     * descending order must hold.
     */
    private const val fiveScore = 1_000_000
    private const val openFourScore = 240_000
    private const val fourScore = 82_000
    private const val openThreeScore = 18_000
    private const val threeScore = 5_500
    private const val openTwoScore = 720
    private const val twoScore = 160

    /**
     * score is the strongest direction's value, and each count is the number of directions, out of
     * four, showing that feature.
     */
    private data class ThreatProfile(
        val score: Int,
        val forcingThreatCount: Int,
        val openFourCount: Int,
        val openThreeCount: Int,
    )

    /**
     * Search limits for one difficulty, as built by profileFor.
     */
    data class SearchProfile(
        val depth: Int,
        val candidateLimit: Int,
        val searchWidth: Int,
    )
}

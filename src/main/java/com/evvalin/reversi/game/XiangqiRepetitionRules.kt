/*
 * Checks whether a Xiangqi move would complete a forbidden repetition. Each candidate is applied
 * through XiangqiEngine, and the resulting position is keyed together with the side to move. That
 * key is matched against the tail of a history of positionKey strings. Only a closed A-B-A-B cycle
 * triggers the check, mate-threat and chase tests, and these judge the side that just moved. The
 * object keeps no state.
 */
package com.evvalin.reversi.game

object XiangqiRepetitionRules {
    /**
     * 将局面和当前行棋方一起编码，避免把相同棋子布局但不同轮到对象的局面误判为相同重复点。
     */
    fun positionKey(
        board: List<List<BoardPiece?>>,
        currentTurn: Disc,
    ): String = "${XiangqiEngine.boardHash(board)}|${currentTurn.name}"

    /**
     * 当前局面如果已经处于禁回圈中，并且构成重复将军、杀着威胁或追击，则禁止本手。
     */
    fun isForbiddenRepetition(
        history: List<String>,
        board: List<List<BoardPiece?>>,
        currentTurn: Disc,
    ): Boolean = forbiddenRepetitionKind(history, board, currentTurn) != null

    /**
     * 返回当前局面的禁回类型；如果不是禁回局面则返回 null。
     * 检测顺序按规则优先级执行：
     *   1) 局面必须已经构成重复循环
     *   2) 当前行棋方被将军，则按“重复将军”处理
     *   3) 否则再看对方是否存在杀着威胁
     *   4) 再看对方是否存在追子威胁
     */
    fun forbiddenRepetitionKind(
        history: List<String>,
        board: List<List<BoardPiece?>>,
        currentTurn: Disc,
    ): ForbiddenRepetitionKind? {
        if (currentTurn == Disc.EMPTY) {
            return null
        }
        // currentTurn is the side to move after the candidate move, so this key describes the
        // position the move produces.
        val nextKey = positionKey(board, currentTurn)
        if (!formsRepeatCycle(history, nextKey)) {
            return null
        }
        // The side to move being in check means the side that just moved is repeating a check.
        if (XiangqiEngine.isInCheck(board, currentTurn)) {
            return ForbiddenRepetitionKind.CHECK_REPEAT
        }
        // The threat tests judge the side that just moved, since that side produced the
        // repetition.
        val opponent = XiangqiEngine.opponentOf(currentTurn)
        if (hasImmediateForcingThreat(board, opponent)) {
            return ForbiddenRepetitionKind.MATE_THREAT_REPEAT
        }
        if (hasImmediateChaseThreat(board, opponent)) {
            return ForbiddenRepetitionKind.CHASE_REPEAT
        }
        return null
    }

    /**
     * 尝试落子后构造下一局面，再统一复用上面的禁回判定逻辑。
     */
    fun wouldCauseForbiddenRepetition(
        board: List<List<BoardPiece?>>,
        player: Disc,
        move: GameMove,
        history: List<String>,
    ): Boolean {
        // A move the engine rejects (null) also counts as forbidden, so filteredLegalMoves drops
        // it too.
        val result = XiangqiEngine.applyMove(board, player, move) ?: return true
        return isForbiddenRepetition(history, result.board, result.nextTurn)
    }

    /**
     * 过滤掉会触发禁回规则的走法，避免把用户引向必然非法的选择。
     */
    fun filteredLegalMoves(
        board: List<List<BoardPiece?>>,
        player: Disc,
        selected: CellCoordinate? = null,
        history: List<String>,
    ): Set<CellCoordinate> {
        if (player == Disc.EMPTY) {
            return emptySet()
        }
        if (selected != null) {
            // With a piece selected, this returns its target squares minus the forbidden ones,
            // kept in engine order.
            return XiangqiEngine.legalMoves(board, player, selected).filterNotTo(LinkedHashSet()) { to ->
                wouldCauseForbiddenRepetition(board, player, GameMove(to = to, from = selected), history)
            }
        }
        // Without a selection, this returns origin squares that keep at least one non-forbidden
        // target, so a piece whose every move repeats cannot be picked.
        val result = linkedSetOf<CellCoordinate>()
        XiangqiEngine.legalMoves(board, player).forEach { from ->
            val hasSafeVariant = XiangqiEngine.legalMoves(board, player, from).any { target ->
                !wouldCauseForbiddenRepetition(board, player, GameMove(to = target, from = from), history)
            }
            if (hasSafeVariant) {
                result += from
            }
        }
        return result
    }

    /**
     * 只有出现完整的 A-B-A-B 绕圈重复，才进入禁回判定。
     */
    private fun formsRepeatCycle(
        history: List<String>,
        repeatedKey: String,
    ): Boolean {
        // Fewer than four earlier keys cannot hold a full cycle.
        if (history.size < 4) {
            return false
        }
        val latest = history[history.lastIndex]
        val oneStepBack = history[history.lastIndex - 1]
        val twoStepBack = history[history.lastIndex - 2]
        val threeStepBack = history[history.lastIndex - 3]
        // For example, a history ending A,B,A,B with repeatedKey A matches, because A would be
        // reached a third time; a history ending A,B,A,C does not.
        return oneStepBack == repeatedKey && threeStepBack == repeatedKey && latest == twoStepBack
    }

    /**
     * 判断进攻方是否存在一手即可结束对局，或将军后对方至多只剩一种应着的走法。
     */
    private fun hasImmediateForcingThreat(
        board: List<List<BoardPiece?>>,
        attacker: Disc,
    ): Boolean {
        if (attacker == Disc.EMPTY) {
            return false
        }
        val defender = XiangqiEngine.opponentOf(attacker)
        // Called without a square, legalMoves yields movable origin squares, and every target of
        // each one is tried.
        XiangqiEngine.legalMoves(board, attacker).forEach { from ->
            XiangqiEngine.legalMoves(board, attacker, from).forEach { to ->
                val result = XiangqiEngine.applyMove(board, attacker, GameMove(to = to, from = from)) ?: return@forEach
                // A move that ends the game qualifies at once; any other move must give check and
                // leave the defender at most one piece able to move.
                if (!result.gameEnded) {
                    if (!XiangqiEngine.isInCheck(result.board, defender)) {
                        return@forEach
                    }
                    // size counts movable origin squares, not individual replies.
                    if (XiangqiEngine.legalMoves(result.board, defender).size > 1) {
                        return@forEach
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * 检查进攻方下一手是否能吃到对方的车、马、炮、象、士。
     */
    private fun hasImmediateChaseThreat(
        board: List<List<BoardPiece?>>,
        attacker: Disc,
    ): Boolean {
        if (attacker == Disc.EMPTY) {
            return false
        }
        XiangqiEngine.legalMoves(board, attacker).forEach { from ->
            XiangqiEngine.legalMoves(board, attacker, from).forEach { target ->
                val piece = board[target.row][target.column] ?: return@forEach
                if (piece.owner == attacker) {
                    return@forEach
                }
                if (isChaseTarget(piece.kind)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 追形规则只针对车/马/炮/象/士这类可逼迫调整的棋子。
     */
    private fun isChaseTarget(kind: PieceKind): Boolean = when (kind) {
        PieceKind.XIANGQI_ROOK,
        PieceKind.XIANGQI_HORSE,
        PieceKind.XIANGQI_CANNON,
        PieceKind.XIANGQI_ELEPHANT,
        PieceKind.XIANGQI_ADVISOR -> true
        else -> false
    }

    /**
     * forbiddenRepetitionKind tests these kinds in this order and returns the first match.
     */
    enum class ForbiddenRepetitionKind {
        CHECK_REPEAT,
        MATE_THREAT_REPEAT,
        CHASE_REPEAT,
    }
}

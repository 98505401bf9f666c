/*
 * A bound callable reference that takes one argument. Its invoke hands a CellCoordinate to the
 * receiver's onLocalMultiplayerMove, and the stored JVM signature records that argument and the
 * void return.
 */
package com.evvalin.reversi.ui

import com.evvalin.reversi.game.CellCoordinate
import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.onLocalMultiplayerMove 的函数引用：本地双人落子回调。
private class LocalMultiplayerMoveRef82(
    receiver: Any
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "onLocalMultiplayerMove",
    "onLocalMultiplayerMove(Lcom/evvalin/reversi/game/CellCoordinate;)V",
    0
), Function1<CellCoordinate, Any?> {
    /**
     * The move is passed on unchanged. The receiver must be an AppViewModel, or the cast throws.
     */
    override fun invoke(move: CellCoordinate) {
        (receiver as AppViewModel).onLocalMultiplayerMove(move)
    }
}

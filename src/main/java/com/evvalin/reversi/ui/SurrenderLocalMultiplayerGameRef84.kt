/*
 * A bound callable reference that takes no arguments. Its invoke runs
 * surrenderLocalMultiplayerGame on its receiver, and it records that method's name and "()V"
 * signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.surrenderLocalMultiplayerGame 的函数引用：本地双人认输回调。
private class SurrenderLocalMultiplayerGameRef84(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "surrenderLocalMultiplayerGame",
    "surrenderLocalMultiplayerGame()V",
    0
), Function0<Any?> {
    /**
     * A receiver that is not an AppViewModel makes this cast throw before the surrender is made.
     */
    override fun invoke() {
        (receiver as AppViewModel).surrenderLocalMultiplayerGame()
    }
}

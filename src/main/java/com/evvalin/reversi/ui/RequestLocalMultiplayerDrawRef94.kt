/*
 * A reference that takes no arguments and is bound to a receiver. Calling invoke runs
 * requestLocalMultiplayerDraw, described by the stored name and "()V" signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.requestLocalMultiplayerDraw 的函数引用：本地双人请求和棋回调。
private class RequestLocalMultiplayerDrawRef94(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "requestLocalMultiplayerDraw",
    "requestLocalMultiplayerDraw()V",
    0
), Function0<Any?> {
    /**
     * The draw request is made only after the receiver is successfully cast to AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).requestLocalMultiplayerDraw()
    }
}

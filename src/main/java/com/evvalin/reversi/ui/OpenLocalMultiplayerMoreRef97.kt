/*
 * A reference that takes no arguments and is bound to a receiver. Calling invoke runs
 * openLocalMultiplayerMore, described by the stored name and "()V" signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.openLocalMultiplayerMore 的函数引用：本地双人“更多”回调。
private class OpenLocalMultiplayerMoreRef97(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "openLocalMultiplayerMore",
    "openLocalMultiplayerMore()V",
    0
), Function0<Any?> {
    /**
     * The cast succeeds only for an AppViewModel receiver.
     */
    override fun invoke() {
        (receiver as AppViewModel).openLocalMultiplayerMore()
    }
}

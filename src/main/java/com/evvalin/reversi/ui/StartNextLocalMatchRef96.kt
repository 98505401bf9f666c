/*
 * A bound reference that takes no arguments. Its invoke calls startNextLocalMatch on the captured
 * receiver, with the name and void signature as metadata.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.startNextLocalMatch 的函数引用：本地双人再来一局回调。
private class StartNextLocalMatchRef96(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "startNextLocalMatch",
    "startNextLocalMatch()V",
    0
), Function0<Any?> {
    /**
     * The receiver must be an AppViewModel, or the cast fails.
     */
    override fun invoke() {
        (receiver as AppViewModel).startNextLocalMatch()
    }
}

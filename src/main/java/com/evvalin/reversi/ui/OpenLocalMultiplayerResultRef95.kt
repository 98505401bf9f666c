/*
 * A bound callable reference that takes no arguments. Its invoke calls openLocalMultiplayerResult
 * on its receiver, and it records that method's name and void signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.openLocalMultiplayerResult 的函数引用：打开本地双人结算回调。
private class OpenLocalMultiplayerResultRef95(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "openLocalMultiplayerResult",
    "openLocalMultiplayerResult()V",
    0
), Function0<Any?> {
    /**
     * If the captured receiver is not an AppViewModel, the cast throws before the result page
     * opens.
     */
    override fun invoke() {
        (receiver as AppViewModel).openLocalMultiplayerResult()
    }
}

/*
 * A bound callable reference that takes no arguments. It stores its receiver and calls
 * backToLocalMultiplayer on it, with the name and "()V" signature as metadata.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.backToLocalMultiplayer 的函数引用：返回本地双人页面回调。
private class BackToLocalMultiplayerRef91(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "backToLocalMultiplayer",
    "backToLocalMultiplayer()V",
    0
), Function0<Any?> {
    /**
     * If the receiver is not an AppViewModel, the cast throws before any navigation happens.
     */
    override fun invoke() {
        (receiver as AppViewModel).backToLocalMultiplayer()
    }
}

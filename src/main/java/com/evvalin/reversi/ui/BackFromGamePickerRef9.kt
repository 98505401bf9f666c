/*
 * A bound callable reference that takes no arguments. Its invoke calls backFromGamePicker on the
 * captured receiver, and it records the target's name and void signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.backFromGamePicker 的函数引用：从游戏选择页返回回调。
private class BackFromGamePickerRef9(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "backFromGamePicker",
    "backFromGamePicker()V",
    0
), Function0<Any?> {
    /**
     * The receiver must be an AppViewModel, or this cast throws ClassCastException.
     */
    override fun invoke() {
        (receiver as AppViewModel).backFromGamePicker()
    }
}

/*
 * A reference that takes no arguments and holds a receiver. Its invoke runs
 * dismissLocalResultDialog, described by the stored name and "()V" signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.dismissLocalResultDialog 的函数引用：关闭本地结算弹窗回调。
private class DismissLocalResultDialogRef98(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "dismissLocalResultDialog",
    "dismissLocalResultDialog()V",
    0
), Function0<Any?> {
    /**
     * This works only when the captured receiver is an AppViewModel; any other object makes the
     * cast throw.
     */
    override fun invoke() {
        (receiver as AppViewModel).dismissLocalResultDialog()
    }
}

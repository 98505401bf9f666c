/*
 * A bound reference that takes no arguments. Calling invoke runs dismissLocalResultDialog on its
 * receiver, and it records the method name and void signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.dismissLocalResultDialog 的函数引用：关闭本地结算弹窗回调。
private class DismissLocalResultDialogRef87(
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
     * The cast requires an AppViewModel receiver and throws ClassCastException for any other type.
     */
    override fun invoke() {
        (receiver as AppViewModel).dismissLocalResultDialog()
    }
}

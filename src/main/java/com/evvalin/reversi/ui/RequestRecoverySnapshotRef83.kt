/*
 * A bound callable reference that takes no arguments. It forwards invoke to
 * requestRecoverySnapshot on its receiver, and it carries that method's name and void signature.
 */
package com.evvalin.reversi.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// EvvaLinApp 中绑定到 AppViewModel.requestRecoverySnapshot 的函数引用：请求恢复快照回调。
private class RequestRecoverySnapshotRef83(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    AppViewModel::class.java,
    "requestRecoverySnapshot",
    "requestRecoverySnapshot()V",
    0
), Function0<Any?> {
    /**
     * The cast throws unless the captured receiver is an AppViewModel.
     */
    override fun invoke() {
        (receiver as AppViewModel).requestRecoverySnapshot()
    }
}

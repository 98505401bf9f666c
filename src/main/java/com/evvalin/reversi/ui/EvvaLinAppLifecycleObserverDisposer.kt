/*
 * A Compose disposal result that detaches one lifecycle observer from its owner, so the observer
 * stops receiving lifecycle events once the effect ends.
 */
package com.evvalin.reversi.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// EvvaLinApp 离开组合时移除注册在 LifecycleOwner 上的生命周期观察者。
internal class EvvaLinAppLifecycleObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * The owner and observer are captured at construction, and passing that same observer instance
     * is what removes it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

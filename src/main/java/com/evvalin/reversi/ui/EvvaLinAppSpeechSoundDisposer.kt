/*
 * A disposal result that releases both the speech controller and the sound controller when its
 * effect leaves composition.
 */
package com.evvalin.reversi.ui

import androidx.compose.runtime.DisposableEffectResult

// EvvaLinApp 离开组合时释放语音和音效控制器。
internal class EvvaLinAppSpeechSoundDisposer(
    private val speechController: AppSpeechController,
    private val soundController: AppSoundController
) : DisposableEffectResult {
    /**
     * Speech is released before sound; if this call throws, the sound controller is not released.
     */
    override fun dispose() {
        speechController.release()
        soundController.release()
    }
}

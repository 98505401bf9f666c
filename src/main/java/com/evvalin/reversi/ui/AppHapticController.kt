/*
 * Turns each HapticEffect into a VibrationEffect and plays it on the device vibrator, doing
 * nothing when the device has no vibrator. perform first resolves the vibrator and checks for
 * hardware, then asks buildEffect for the pattern; both helpers branch on the running API level.
 */
package com.evvalin.reversi.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

class AppHapticController(context: Context) {
    /**
     * Only the application context is kept, not the context passed in.
     */
    private val appContext = context.applicationContext

    fun perform(effect: HapticEffect) {
        val vibrator = resolveVibrator() ?: return
        if (!vibrator.hasVibrator()) {
            return
        }
        vibrator.vibrate(buildEffect(effect))
    }

    private fun resolveVibrator(): Vibrator? {
        // From API 31 the vibrator comes from VibratorManager; older levels use the deprecated
        // VIBRATOR_SERVICE lookup, where a failed cast yields null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    private fun buildEffect(effect: HapticEffect): VibrationEffect {
        // From API 29 the click-like effects use the system's predefined effects; the three
        // waveform effects are identical on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return when (effect) {
                HapticEffect.BUTTON -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                HapticEffect.MOVE -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                HapticEffect.TURN -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
                HapticEffect.SUCCESS -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
                // Waveform timings alternate off and on in milliseconds, starting with off, so 0,
                // 40, 45, 70 buzzes 40 ms, pauses 45 ms, then buzzes 70 ms; repeat index -1 plays
                // it once.
                HapticEffect.FAILURE -> VibrationEffect.createWaveform(longArrayOf(0, 40, 45, 70), -1)
                HapticEffect.DRAW -> VibrationEffect.createWaveform(longArrayOf(0, 30, 35, 30), -1)
                HapticEffect.ALERT -> VibrationEffect.createWaveform(longArrayOf(0, 70, 40, 70), -1)
            }
        }
        return when (effect) {
            // A one-shot takes a duration in milliseconds and an amplitude from 1 to 255, here 18
            // ms at 80.
            HapticEffect.BUTTON -> VibrationEffect.createOneShot(18, 80)
            HapticEffect.MOVE -> VibrationEffect.createOneShot(28, 120)
            HapticEffect.TURN -> VibrationEffect.createWaveform(longArrayOf(0, 20, 25, 20), -1)
            HapticEffect.SUCCESS -> VibrationEffect.createOneShot(45, 180)
            HapticEffect.FAILURE -> VibrationEffect.createWaveform(longArrayOf(0, 40, 45, 70), -1)
            HapticEffect.DRAW -> VibrationEffect.createWaveform(longArrayOf(0, 30, 35, 30), -1)
            HapticEffect.ALERT -> VibrationEffect.createWaveform(longArrayOf(0, 70, 40, 70), -1)
        }
    }
}

/*
 * Plays short one-shot vibrations at three fixed strengths. The vibrator is looked up once,
 * through VibratorManager on Android 12+ and the legacy service otherwise, and stays null if
 * lookup throws. buzz then does nothing when disabled, when no vibrator was found, or when the
 * device has no vibrator hardware.
 */
package com.lanleria.roundead.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Короткая тактильная отдача. Отключается флагом enabled.
 */
class Haptics(context: Context) {

    private val vib: Vibrator? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                .defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    } catch (_: Exception) { null }

    var enabled: Boolean = true

    private fun buzz(ms: Long, amplitude: Int) {
        if (!enabled) return
        val v = vib ?: return
        if (!v.hasVibrator()) return
        try {
            // Amplitude only applies from API 26; older devices get a duration-only vibration and
            // the strength argument is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, amplitude))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(ms)
            }
        } catch (_: Exception) { }
    }

    fun tap()  = buzz(12, 90)    // короткий слабый отклик
    fun ring() = buzz(22, 160)   // средний
    fun big()  = buzz(40, 255)   // самый сильный
}

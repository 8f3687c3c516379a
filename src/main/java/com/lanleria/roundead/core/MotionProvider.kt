package com.lanleria.roundead.core

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.hypot

// Tilt input. Low-passes the gravity vector (normalized by 9.81) into two
// screen-space offsets in [-1,1].
class MotionProvider(context: Context) : SensorEventListener {
    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // Prefer the gravity sensor; fall back to the accelerometer if missing.
    private val sensor: Sensor? =
        sm.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Written by sensor callbacks and read through screenX/screenY, possibly on another thread.
     */
    @Volatile private var gx = 0f
    @Volatile private var gy = 0f

    /**
     * With no sensor, start does nothing and both offsets stay 0.
     */
    fun start() { sensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) } }
    fun stop() = sm.unregisterListener(this)

    override fun onSensorChanged(e: SensorEvent) {
        val g = 9.81f
        var x = e.values[0] / g
        var y = e.values[1] / g
        // Readings under 0.15 g in-plane snap to target (0, 1) instead of jittering.
        if (hypot(x, y) < 0.15f) { x = 0f; y = 1f } // dead zone
        val tx = x.coerceIn(-1f, 1f)
        val ty = y.coerceIn(-1f, 1f)
        // Each event moves 20% toward the target; from 0 to 1, ten events reach about 0.89.
        gx += 0.2f * (tx - gx)
        gy += 0.2f * (ty - gy)
    }

    val screenX: Float get() = gx
    val screenY: Float get() = gy

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}

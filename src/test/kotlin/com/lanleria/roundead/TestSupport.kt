package com.lanleria.roundead

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import com.lanleria.roundead.audio.MusicSynth
import org.robolectric.Shadows.shadowOf

/**
 * Ends what AppStates built in a test leave behind: each one's music render thread (it never
 * blocks on Robolectric's audio and the synth has no stop) and the Compose state they wrote
 * outside any screen, which would otherwise keep a later screen test from going idle.
 */
fun endAppStates(apps: List<AppState>) {
    val running = MusicSynth::class.java.getDeclaredField("running").apply { isAccessible = true }
    apps.forEach { running.setBoolean(it.synth, false) }
    shadowOf(Looper.getMainLooper()).idle()
    Snapshot.sendApplyNotifications()
}

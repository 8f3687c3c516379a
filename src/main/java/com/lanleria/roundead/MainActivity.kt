/*
 * Hosts the Compose UI and ties the shared AppState's ad, synth and motion helpers to the activity
 * lifecycle. onCreate builds a new AppState, gives the ad helper this activity and preloads before
 * setContent renders AppRoot. onResume reattaches and preloads again, then restarts synth and
 * motion; onPause suspends both.
 */
package com.lanleria.roundead

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lanleria.roundead.ui.AppRoot
import com.lanleria.roundead.ui.RounDeadTheme

class MainActivity : ComponentActivity() {

    lateinit var app: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Assigned on every onCreate, so a recreated activity gets its own AppState instance.
        app = AppState(applicationContext)
        app.ads.activity = this
        app.ads.preload()

        setContent {
            RounDeadTheme {
                AppRoot(app)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        app.ads.activity = this
        app.ads.preload()
        app.synth.resume()
        app.motion.start()
    }

    override fun onPause() {
        super.onPause()
        app.synth.suspend()
        app.motion.stop()
    }

    // Сбрасываем ссылку на активити в рекламе, если она всё ещё указывает на эту.
    override fun onDestroy() {
        super.onDestroy()
        if (app.ads.activity === this) app.ads.activity = null
    }
}

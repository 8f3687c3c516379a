/*
 * Runs the game loop on its own thread while the surface exists. surfaceCreated starts the thread,
 * surfaceChanged configures the engine with the surface size and density, and surfaceDestroyed
 * stops and joins the thread. Each pass updates the engine by the real elapsed seconds, draws into
 * a locked canvas, then sleeps to fill out about 16 ms.
 */
package com.lanleria.roundead.game

import android.content.Context
import android.graphics.Canvas
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.core.content.res.ResourcesCompat
import com.lanleria.roundead.AppState
import com.lanleria.roundead.R

/** SurfaceView + dedicated render thread driving the game loop. */
class GameSurfaceView(context: Context, private val app: AppState) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    private val engine = GameEngine(app)
    private var thread: Thread? = null
    /**
     * Set on the UI thread and read by the render thread on every pass, hence volatile.
     */
    @Volatile private var running = false
    private var lastNanos = 0L

    init {
        holder.addCallback(this)
        val typeface = ResourcesCompat.getFont(context, R.font.nunito_black)
        engine.setTypeface(typeface)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        running = true
        lastNanos = 0L
        thread = Thread(this).also { it.start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        engine.configure(width, height, resources.displayMetrics.density)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        running = false
        // Waits up to 500 ms for the loop to see running = false before the surface goes away.
        try { thread?.join(500) } catch (_: InterruptedException) {}
        thread = null
    }

    override fun run() {
        while (running) {
            if (!engine.isConfigured) { try { Thread.sleep(4) } catch (_: InterruptedException) {}; continue }
            val now = System.nanoTime()
            // Seconds since the last frame: a 16,000,000 ns gap gives 0.016. The first frame after
            // a reset gets 0.
            val raw = if (lastNanos == 0L) 0f else ((now - lastNanos) / 1_000_000_000f)
            lastNanos = now
            engine.update(raw)

            val canvas = holder.lockCanvas() ?: continue
            try { engine.draw(canvas) } finally { holder.unlockCanvasAndPost(canvas) }

            val frameMs = (System.nanoTime() - now) / 1_000_000
            // Pads each frame to about 16 ms: a 5 ms frame sleeps 11 ms, and a frame over 16 ms
            // does not sleep.
            val sleep = 16 - frameMs
            if (sleep > 0) try { Thread.sleep(sleep) } catch (_: InterruptedException) {}
        }
    }

    fun onPauseGame() { engine.setPaused(true) }
    /**
     * Clearing the timestamp keeps the paused span out of the next update's delta.
     */
    fun onResumeGame() { lastNanos = 0L; engine.setPaused(false) }
}

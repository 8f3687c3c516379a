/*
 * Stores the game state as one JSON file in the app's files directory. Errors are swallowed in
 * load, save and reset, so load falls back to a default GameState.
 */
package com.lanleria.roundead.model

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

/** Local JSON persistence of the game state. */
object SaveStore {
    private const val FILE = "roundead_save.json"
    /**
     * Unknown fields in the file are skipped, and fields still at their defaults are written out
     * too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    fun load(ctx: Context): GameState {
        return try {
            val f = file(ctx)
            if (f.exists()) json.decodeFromString(GameState.serializer(), f.readText()) else GameState()
        } catch (_: Exception) { GameState() }
    }

    fun save(ctx: Context, state: GameState) {
        try {
            // The text is written to a side file first, then renamed over the save file. This
            // keeps a failed write from overwriting the existing save with partial text.
            val tmp = File(ctx.filesDir, "$FILE.tmp")
            tmp.writeText(json.encodeToString(GameState.serializer(), state))
            tmp.renameTo(file(ctx))
        } catch (_: Exception) {}
    }

    fun reset(ctx: Context) {
        try { file(ctx).delete() } catch (_: Exception) {}
    }
}

/*
 * Sends app events to AppMetrica while the configured API key is non-empty; otherwise every call
 * returns early, and only setUser still records the player id. activate must run before anything
 * is reported, and the id stored by setUser is added to each later track payload as player_id.
 */
package com.lanleria.roundead.core

import android.content.Context
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

// Аналитика событий через AppMetrica.
object Analytics {
    private var playerId: String = ""

    // Аналитика выключена, если ключ пустой.
    private val enabled: Boolean get() = AnalyticsConfig.appMetricaApiKey.isNotEmpty()

    fun activate(context: Context) {
        if (!enabled) return
        AppMetrica.activate(
            context,
            AppMetricaConfig.newConfigBuilder(AnalyticsConfig.appMetricaApiKey).build(),
        )
    }

    fun setUser(id: String) {
        playerId = id
        if (!enabled) return
        AppMetrica.setUserProfileID(id)
    }

    fun track(event: String, params: Map<String, Any> = emptyMap()) {
        if (!enabled) return
        // Copies params into a new map, so the caller's map is never changed; a caller-supplied
        // player_id is overwritten whenever an id is set.
        val payload = HashMap<String, Any>(params).apply {
            // player_id дублируем и в параметры событий.
            if (playerId.isNotEmpty()) put("player_id", playerId)
        }
        AppMetrica.reportEvent(event, payload)
    }

    // Экраны шлём событием screen_view с параметром screen.
    fun screen(name: String) = track("screen_view", mapOf("screen" to name))
}

/*
 * Holds the AppMetrica API key; Analytics is enabled only while it is non-empty.
 */
package com.lanleria.roundead.core

object AnalyticsConfig {
    const val appMetricaApiKey: String = "YOUR_APPMETRICA_API_KEY"
}

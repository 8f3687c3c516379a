/*
 * Activates analytics and then initialises the Yandex ads SDK once per process start. The consent
 * flag comes from the private "roundead" preferences, defaults to false when never saved, and is
 * set before initialize is called.
 */
package com.lanleria.roundead

import android.app.Application
import com.lanleria.roundead.core.Analytics
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.YandexAds

/**
 * Инициализация аналитики и рекламы на старте процесса.
 * Согласие — из локальной настройки.
 */
class RounDeadApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Analytics.activate(this)
        val consent = getSharedPreferences("roundead", MODE_PRIVATE)
            .getBoolean("consent", false)
        YandexAds.setUserConsent(consent)
        YandexAds.initialize(this, object : InitializationListener {
            override fun onInitializationCompleted() {}
        })
    }
}

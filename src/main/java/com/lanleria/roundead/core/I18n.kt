package com.lanleria.roundead.core

import java.util.Locale

// Strings live in [L10n].
object I18n {
    var lang: Lang = systemLang()

    fun systemLang(): Lang {
        // Any Russian locale, such as ru-RU, gives RU; every other language gives EN.
        val loc = Locale.getDefault().language.lowercase()
        return if (loc.startsWith("ru")) Lang.RU else Lang.EN
    }

    // Resolve a setting value to a concrete language; anything but "en"/"ru" follows the system.
    fun resolve(pref: String): Lang = when (pref) {
        "ru" -> Lang.RU
        "en" -> Lang.EN
        else -> systemLang()
    }
}

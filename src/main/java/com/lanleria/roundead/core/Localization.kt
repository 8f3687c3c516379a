package com.lanleria.roundead.core

import java.util.Locale
import kotlin.math.abs

// Translation lookup with format-argument interpolation.
fun tr(key: String): String {
    // An unknown key is returned as is, so a missing translation shows on screen.
    val entry = L10n.table[key] ?: return key
    return if (I18n.lang == Lang.RU) entry.second else entry.first
}

/**
 * Each translation must carry placeholders matching these arguments.
 */
fun tr(key: String, vararg args: Any): String {
    val s = tr(key)
    // Pass US Locale explicitly instead of inheriting the device locale,
    // or %d/%f inside `s` could render with locale-specific separators.
    return String.format(Locale.US, s, *args)
}

// Short number: ≥100k collapses to a BigNumber ("1.23M").
fun abbr(n: Int): String =
    if (abs(n) < 100_000) "$n" else BigNumber(n).formatted()

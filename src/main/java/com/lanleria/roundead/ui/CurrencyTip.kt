/*
 * Two-value enum naming the currencies a tip can be about: DIAMONDS and KEYS.
 */
package com.lanleria.roundead.ui

internal enum class CurrencyTip { DIAMONDS, KEYS }

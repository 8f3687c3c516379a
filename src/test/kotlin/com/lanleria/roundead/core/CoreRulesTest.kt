/*
 * Plain JUnit checks of the core rules: BigNumber arithmetic, ordering and formatting, the abbr
 * helper, SeededRNG repeatability and ranges, and translation through tr, L10n and I18n. Tests
 * that change the default locale or I18n.lang rely on restore after each test to put back the
 * saved locale and English.
 */
package com.lanleria.roundead.core

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Captured when JUnit creates the instance for each test, so it holds the locale from before
     * that test's changes.
     */
    private val savedLocale = Locale.getDefault()

    @After fun restore() { Locale.setDefault(savedLocale); I18n.lang = Lang.EN }

    @Test fun bigNumberArithmeticKeepsValuesBeyondDouble() {
        val a = BigNumber(5000.0); val b = BigNumber(70.0)
        assertEquals(5070.0, (a + b).doubleValue, 1e-9)
        assertEquals(4930.0, (a - b).doubleValue, 1e-9)
        assertTrue((a - a).isZero)
        assertEquals(350_000.0, (a * b).doubleValue, 1e-6)
        assertEquals(5000.0 / 70.0, (a / b).doubleValue, 1e-9)
        // Division by zero yields zero rather than throwing, and NaN or infinite inputs also
        // become zero.
        assertEquals(BigNumber.zero, a / BigNumber.zero)
        assertTrue(BigNumber(Double.NaN).isZero && (a * Double.POSITIVE_INFINITY).isZero)
        // Adding 1 to 1e40 is below double precision, so the big value comes back unchanged.
        assertEquals(BigNumber(1.0, 40), BigNumber(1.0, 40) + BigNumber.one)
        assertEquals(1024.0, BigNumber.pow(2.0, 10).doubleValue, 1e-6)
        assertEquals(0.5, BigNumber.pow(2.0, -1).doubleValue, 1e-12)
        // 10^600 overflows Double, yet the product comes out as mantissa 1 and exponent 600.
        val huge = BigNumber.pow(10.0, 300) * BigNumber.pow(10.0, 300)
        assertEquals(600, huge.exp); assertEquals(1.0, huge.mantissa, 1e-9)
    }

    @Test fun bigNumberOrdersAcrossSignsAndExponents() {
        val ordered = listOf(BigNumber(-5000.0), BigNumber(-3000.0), BigNumber(-3.0), BigNumber.zero,
            BigNumber(0.002), BigNumber(7.0), BigNumber(9.5), BigNumber(1.0, 50))
        // A fixed shuffle of the eight indices. Sorting must restore the list, ordering negatives
        // by magnitude, then zero, fractions and an exponent of 50.
        assertEquals(ordered, listOf(4, 1, 7, 0, 2, 5, 6, 3).map(ordered::get).sorted())
        // 1500 and 1.5 times 10^3 compare equal, so comparison goes by value, not by the
        // constructor arguments.
        assertEquals(0, BigNumber(1500.0).compareTo(BigNumber(1.5, 3)))
    }

    @Test fun formattedUsesThousandGroupsAndAbbrKeepsSmallInts() {
        assertEquals("0", BigNumber.zero.formatted())
        assertEquals("999", BigNumber(999.0).formatted())
        assertEquals("0.05", BigNumber(0.05).formatted())
        assertEquals("1.23K", BigNumber(1234.0).formatted())
        // 4.56 times 10^7 is 45.6 million, hence 45.60M. Vg covers 10^63, while 1.23 times 10^66
        // falls back to e notation.
        assertEquals("45.60M", BigNumber(4.56, 7).formatted())
        assertEquals("-2.50B", BigNumber(-2.5e9).formatted())
        assertEquals("1.00Vg", BigNumber(1.0, 63).formatted())
        assertEquals("1.23e66", BigNumber(1.23, 66).formatted())
        // 99,999 prints in full while 123,456 abbreviates to 123.46K, so the cut lies between the
        // two.
        assertEquals("99999", abbr(99_999))
        assertEquals("123.46K", abbr(123_456))
        assertEquals("-150.00K", abbr(-150_000))
        // Rounding to two decimals carries into the next group rather than printing "1000.00K".
        assertEquals("1.00M", abbr(999_999))
    }

    @Test fun seededRngRepeatsPerSeedAndStaysInRange() {
        val a = SeededRNG(42uL); val b = SeededRNG(42uL)
        assertEquals(List(20) { a.next() }, List(20) { b.next() })
        assertNotEquals(SeededRNG(1uL).next(), SeededRNG(2uL).next())
        // A zero seed must still give a nonzero first value.
        assertNotEquals(0uL, SeededRNG(0uL).next())
        val r = SeededRNG(7uL)
        // The upper bound is exclusive: 2000 draws from (-3, 4) must cover exactly -3 to 3.
        val ints = List(2000) { r.nextInt(-3, 4) }
        assertEquals((-3..3).toSet(), ints.toSet())
        assertTrue(List(2000) { r.nextDouble(2.0, 5.0) }.all { it >= 2.0 && it < 5.0 })
        assertEquals(setOf(true, false), List(50) { r.nextBool() }.toSet())
        // When the upper bound is not above the lower, nextInt returns the lower bound, so both
        // (5, 5) and (5, 1) give 5.
        assertEquals(5, r.nextInt(5, 5)); assertEquals(5, r.nextInt(5, 1))
    }

    @Test fun trFormatsArgumentsInEnglishAndRussian() {
        I18n.lang = Lang.EN
        assertEquals("3/14 rings", tr("game.ringsLeft", 3, 14))
        I18n.lang = Lang.RU
        assertEquals("колец 3/14", tr("game.ringsLeft", 3, 14))
        // Digits stay Latin whatever the device locale.
        Locale.setDefault(Locale.forLanguageTag("th-TH-u-nu-thai"))
        assertEquals("Ур. 7", tr("upgrade.lvl", 7))
        // An unknown key comes back as the key itself, and its arguments are ignored.
        assertEquals("no.such.key", tr("no.such.key", 1))
    }

    @Test fun everyTranslationCarriesTheEnglishPlaceholders() {
        // Matches format specifiers with flags, width, precision and a conversion letter. %% is
        // removed first because it is a literal percent. Both strings of every table entry must
        // hold the same specifiers in the same order.
        val ph = Regex("%[-#+0,(]*\\d*(\\.\\d+)?[a-zA-Z]")
        fun holes(s: String) = ph.findAll(s.replace("%%", "")).map { it.value }.toList()
        val bad = L10n.table.filter { (_, v) -> holes(v.first) != holes(v.second) }.keys
        assertEquals(emptySet<String>(), bad)
    }

    @Test fun resolveFollowsTheSettingThenTheSystem() {
        // The system setting follows the default locale: a Russian locale gives RU and a German
        // one falls back to EN. Explicit settings ignore the locale.
        Locale.setDefault(Locale("ru", "RU"))
        assertEquals(Lang.RU, I18n.resolve("system"))
        assertEquals(Lang.EN, I18n.resolve("en"))
        Locale.setDefault(Locale.GERMANY)
        assertEquals(Lang.EN, I18n.resolve("system"))
        assertEquals(Lang.RU, I18n.resolve("ru"))
    }
}

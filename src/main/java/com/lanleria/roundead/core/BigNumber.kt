/*
 * Stores a number as a mantissa times a power of ten, so values can grow far beyond the range of
 * Double. Every construction path ends in normalize, which keeps the mantissa magnitude in [1, 10)
 * or turns zero, infinity and NaN into zero. Arithmetic returns new instances and never changes an
 * existing one. Equality allows 1e-9 of mantissa drift, and compareTo checks it before the
 * sign-aware lt ordering. formatted prints short suffixed strings.
 */
package com.lanleria.roundead.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

// BigNumber {mantissa, exp}.
class BigNumber(mantissa: Double, exp: Int) : Comparable<BigNumber> {
    var mantissa: Double = mantissa
        private set
    var exp: Int = exp
        private set

    init { normalize() }

    /**
     * Example: -2500.0 gives e = 3, mantissa -2.5, exp 3.
     */
    constructor(value: Double) : this(0.0, 0) {
        if (value == 0.0 || value.isInfinite() || value.isNaN()) {
            mantissa = 0.0; exp = 0
        } else {
            val s = if (value < 0) -1.0 else 1.0
            val a = abs(value)
            val e = floor(log10(a)).toInt()
            mantissa = s * a / 10.0.pow(e); exp = e
        }
        normalize()
    }

    constructor(value: Int) : this(value.toDouble())

    /**
     * Example: (123.0, 0) becomes (1.23, 2), and (0.05, 0) becomes (5.0, -2).
     */
    private fun normalize() {
        if (mantissa == 0.0 || mantissa.isInfinite() || mantissa.isNaN()) {
            mantissa = 0.0; exp = 0; return
        }
        while (abs(mantissa) >= 10) { mantissa /= 10; exp++ }
        while (abs(mantissa) < 1) { mantissa *= 10; exp-- }
    }

    val doubleValue: Double get() = mantissa * 10.0.pow(exp.toDouble())

    val isZero: Boolean get() = mantissa == 0.0

    operator fun plus(b: BigNumber): BigNumber {
        if (mantissa == 0.0) return b
        if (b.mantissa == 0.0) return this
        val (big, small) = if (exp >= b.exp) Pair(this, b) else Pair(b, this)
        val diff = big.exp - small.exp
        // At more than 16 decimal places apart, the smaller term falls below a Double's precision.
        if (diff > 16) return big // smaller contributes nothing
        // Example: 5e3 + 7e1 gives diff 2 and m = 5 + 0.07 = 5.07, with exp 3.
        val m = big.mantissa + small.mantissa / 10.0.pow(diff.toDouble())
        return BigNumber(m, big.exp)
    }

    operator fun minus(b: BigNumber): BigNumber = this + BigNumber(-b.mantissa, b.exp)

    operator fun times(b: BigNumber): BigNumber =
        BigNumber(mantissa * b.mantissa, exp + b.exp)

    operator fun times(s: Double): BigNumber = this * BigNumber(s)

    operator fun div(b: BigNumber): BigNumber {
        // Division by zero returns zero instead of failing.
        if (b.mantissa == 0.0) return zero
        return BigNumber(mantissa / b.mantissa, exp - b.exp)
    }

    private infix fun lt(o: BigNumber): Boolean {
        if (mantissa == 0.0) return o.mantissa > 0
        if (o.mantissa == 0.0) return mantissa < 0
        val na = mantissa < 0
        val nb = o.mantissa < 0
        if (na != nb) return na
        // For negatives, the larger exponent is the smaller value: -1e5 < -1e3.
        if (exp != o.exp) return if (na) exp > o.exp else exp < o.exp
        return mantissa < o.mantissa
    }

    override fun compareTo(other: BigNumber): Int =
        if (this == other) 0 else when {
            this lt other -> -1
            else -> 1
        }

    override fun equals(other: Any?): Boolean =
        other is BigNumber && exp == other.exp && abs(mantissa - other.mantissa) < 1e-9

    override fun hashCode(): Int = exp * 31 + (mantissa * 1e6).toInt()

    override fun toString(): String = formatted()

    // Compact display: 1.23K, 4.56M, …
    fun formatted(): String {
        if (mantissa == 0.0) return "0"
        val neg = mantissa < 0
        val pref = if (neg) "-" else ""
        // Values below 1000 print plainly: two decimals when the magnitude is below 1, and a
        // comma-grouped integer otherwise.
        if (exp < 3) {
            val n = abs(doubleValue)
            return pref + (if (exp < 0) String.format(Locale.US, "%.2f", n)
            else String.format(Locale.US, "%,.0f", n))
        }
        // Rounding to the printed digits may carry into the next group: 999.999K prints as 1.00M.
        val r = BigNumber(Math.round(mantissa * 10.0.pow(2 + exp % 3)) / 10.0.pow(2 + exp % 3), exp)
        // Formats again with the carried exponent, so the next suffix is chosen.
        if (r.exp != exp) return r.formatted()
        val group = exp / 3
        if (group < suffixes.size) {
            // Example: (4.5678, 7) gives group 2 ("M") and m = 45.678, which prints as 45.68M.
            val m = abs(mantissa) * 10.0.pow((exp % 3).toDouble())
            return pref + String.format(Locale.US, "%.2f%s", m, suffixes[group])
        }
        // Past the last suffix (exp 66 and up), prints in exponent form, such as 1.23e66.
        return pref + String.format(Locale.US, "%.2fe%d", abs(mantissa), exp)
    }

    companion object {
        val zero = BigNumber(0.0, 0)
        val one = BigNumber(1.0)
        private val suffixes = arrayOf(
            "", "K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc",
            "Ud", "Dd", "Td", "Qad", "Qid", "Sxd", "Spd", "Ocd", "Nod", "Vg",
        )

        // base^n as a BigNumber, no overflow
        fun pow(base: Double, n: Int): BigNumber {
            // Works through logarithms, so only n·log10(base) must fit a Double; pow(10.0, 400)
            // gives mantissa 1 and exp 400.
            if (n == 0 || base == 1.0) return one
            val logV = n * log10(base)
            val e = floor(logV).toInt()
            return BigNumber(10.0.pow(logV - e), e)
        }
    }
}

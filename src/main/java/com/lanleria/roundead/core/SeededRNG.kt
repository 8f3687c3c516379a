/*
 * A deterministic generator: each call to next advances one 64-bit xorshift state, and every range
 * helper is built on it. A zero seed is replaced, because a zero state would only ever yield
 * zeros.
 */
package com.lanleria.roundead.core

// xorshift64; the same seed reproduces the same sequence.
class SeededRNG(seed: ULong) {
    private var state: ULong = if (seed == 0uL) 0x9E3779B97F4A7C15uL else seed

    fun next(): ULong {
        var s = state
        s = s xor (s shl 13)
        s = s xor (s shr 7)
        s = s xor (s shl 17)
        state = s
        return s
    }

    // Defaults to [0,1)
    fun nextDouble(lo: Double = 0.0, hi: Double = 1.0): Double =
        lo + (hi - lo) * (( next() % 1_000_000uL).toDouble() / 1_000_000.0)

    /**
     * The result lies in [lo, hi); nextInt(3, 7) is 3 + next() % 4.
     */
    fun nextInt(lo: Int, hi: Int): Int {
        if (hi <= lo) return lo
        val span = (hi - lo).toULong()
        return lo + (next() % span).toInt()
    }

    fun nextBool(): Boolean = (next() % 2uL) == 0uL
}

package ai.wellelor.embed.core.intelligence.tree

import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.abs
import kotlin.math.floor

/** JS-compat rounding: `Math.floor(x + 0.5)` with round-half-to-positive-infinity semantics. */
public fun jsRound(x: Double): Int = floor(x + 0.5).toInt()
public fun jsRound(x: Float): Int = jsRound(x.toDouble())

/**
 * Two decimals, halves rounded upward: 3.14159 → floor(314.159 + 0.5) / 100 = 3.14.
 */
public fun round2(n: Double): Double = floor(n * 100 + 0.5) / 100.0

/** JS-compat number formatting: doubles that are whole at two decimals serialise without a decimal point. */
public fun jsNumber(d: Double): JsonPrimitive =
    if (d.isInfinite() || d.isNaN() || (d != floor(d) && round2(d) != floor(round2(d))) || abs(d) >= 1e15) {
        // NaN and infinities pass through unchanged.
        JsonPrimitive(round2(d))
    } else {
        // Values under 1e15 fit exactly in Long, so 42.0 serialises as 42 and 2.999 as 3.
        JsonPrimitive(floor(d + 0.5).toLong())
    }

/**
 * djb2 → unsigned 32-bit → 8-char lowercase hex.
 */
public fun shortHash(input: String): String {
    var h = 5381UL
    for (ch in input) {
        // The mask keeps h within 32 bits after every step; ch.code is a UTF-16 code unit.
        h = (h * 33UL + ch.code.toULong()) and 0xFFFFFFFFUL
    }
    // Pads short hashes, e.g. 0xabc → "00000abc".
    return h.toString(16).padStart(8, '0')
}

/*
 * Turns a CSS-style color string into an Argb, or null when it cannot be read. parse trims the
 * input and routes on its prefix: a leading '#' goes to parseHex, and 'rgba(' or 'rgb(' bodies go
 * to parseRgbFunc, which checks the count and range of each channel. No state is kept between
 * calls.
 */
package ai.wellelor.embed.core.intelligence.overlay

import ai.wellelor.embed.core.intelligence.tree.jsRound

/**
 * Pure, platform-neutral color parser.
 *
 * Accepts `#rgb`, `#rgba`, `#rrggbb`, `#rrggbbaa`, and `rgb(r,g,b)` /
 * `rgba(r,g,b,a)`. Anything unrecognized returns null rather than throwing.
 */
public object EmbedColor {

    /** Parses [input] to [Argb], or null when it is absent/unrecognized (caller uses its fallback). */
    public fun parse(input: String?): Argb? {
        val s = input?.trim() ?: return null
        if (s.isEmpty()) return null
        return when {
            s.startsWith("#") -> parseHex(s.substring(1))
            s.startsWith("rgba(", ignoreCase = true) && s.endsWith(")") ->
                parseRgbFunc(s.substring(5, s.length - 1), expectAlpha = true)
            s.startsWith("rgb(", ignoreCase = true) && s.endsWith(")") ->
                parseRgbFunc(s.substring(4, s.length - 1), expectAlpha = false)
            else -> null
        }
    }

    private fun parseHex(hex: String): Argb? {
        // Rejects any non-hex character first, so only hex digits reach the conversions below.
        if (hex.any { !it.isDigit() && it !in 'a'..'f' && it !in 'A'..'F' }) return null
        fun nib(c: Char) = c.digitToInt(16)
        return when (hex.length) {
            // Each short-form digit is multiplied by 17, so 'a' (10) gives 170, the same as 'aa'.
            3 -> Argb(nib(hex[0]) * 17, nib(hex[1]) * 17, nib(hex[2]) * 17, 255)
            4 -> Argb(nib(hex[0]) * 17, nib(hex[1]) * 17, nib(hex[2]) * 17, nib(hex[3]) * 17)
            6 -> Argb(hex.substring(0, 2).toInt(16), hex.substring(2, 4).toInt(16), hex.substring(4, 6).toInt(16), 255)
            8 -> Argb(
                hex.substring(0, 2).toInt(16),
                hex.substring(2, 4).toInt(16),
                hex.substring(4, 6).toInt(16),
                hex.substring(6, 8).toInt(16),
            )
            else -> null
        }
    }

    private fun parseRgbFunc(body: String, expectAlpha: Boolean): Argb? {
        val parts = body.split(',').map { it.trim() }
        if (parts.size != if (expectAlpha) 4 else 3) return null
        // A return null inside this map lambda exits parseRgbFunc, so one bad channel rejects the
        // whole color.
        val rgb = parts.take(3).map { p ->
            val v = p.toIntOrNull() ?: return null
            if (v !in 0..255) return null
            v
        }
        val alpha = if (expectAlpha) {
            val f = parts[3].toDoubleOrNull() ?: return null
            if (f !in 0.0..1.0) return null
            // Alpha is a 0-1 fraction scaled to 0-255; 0.5 gives 127.5 before jsRound.
            jsRound(f * 255)
        } else {
            255
        }
        return Argb(rgb[0], rgb[1], rgb[2], alpha)
    }
}

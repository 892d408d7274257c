/*
 * Maps wire alignment strings to enum values, and fromWire returns NEAREST for null or
 * unrecognized strings.
 */
package ai.wellelor.embed.core.intelligence.exec

enum class ScrollAlign(val wire: String) {
    START("start"), CENTER("center"), END("end"), NEAREST("nearest");

    companion object {
        fun fromWire(s: String?): ScrollAlign = entries.firstOrNull { it.wire == s } ?: NEAREST
    }
}

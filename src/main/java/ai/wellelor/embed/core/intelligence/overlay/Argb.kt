package ai.wellelor.embed.core.intelligence.overlay

/**
 * A fully-resolved color: red, green, blue 0-255 each, and alpha 0-255.
 */
public data class Argb(val r: Int, val g: Int, val b: Int, val a: Int) {
    /** Packs to a 0xAARRGGBB int. */
    public fun argbInt(): Int = (a shl 24) or (r shl 16) or (g shl 8) or b
}

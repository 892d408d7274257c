/*
 * Four compile-time string constants for alignment values, inlined wherever callers use them.
 */
package ai.wellelor.embed.core.intelligence

object ScrollAlignment {
    const val START: String = "start"
    const val CENTER: String = "center"
    const val END: String = "end"
    const val NEAREST: String = "nearest"
}

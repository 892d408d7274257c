/*
 * Groups highlight entry and exit timings in milliseconds, border color, pixel padding and
 * animation type names.
 */
package ai.wellelor.embed.core.intelligence

data class ResolvedHighlightConfig(
    val entryDurationMs: Long,
    val exitDurationMs: Long,
    val borderColor: String,
    val paddingPx: Int,
    val exitAnimationType: String,
    val entryAnimationType: String
)

package ai.wellelor.embed.core.intelligence.config

/**
 * Gradient stop arrays as "#"-prefixed hex color strings.
 */
data class ActionColors(
    val activeBorderGradient: List<String>,
    val highlightGradient: List<String>,
    val awakeningGradient: List<String>,
)

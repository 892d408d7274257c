package ai.wellelor.embed.core.intelligence

/**
 * Names of the animations a highlight can exit with.
 */
internal object HighlightExitAnimation {
    /**
     * These are plain string constants, so changing a value changes what every caller matches
     * against.
     */
    const val REVERSE_EXPAND = "reverseExpand"
    const val FADE = "fade"
}

package ai.wellelor.embed.core.intelligence

/** Names of the entry animations a highlight can use. */
public object HighlightEntryAnimation {
  /**
   * Plain string constants, so values compare by exact lowercase text.
   */
  const val NONE: String = "none"

  const val CONVERGE: String = "converge"
}

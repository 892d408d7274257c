package ai.wellelor.embed.core.intelligence.runtime

/** How a node treats its own payload. */
public enum class PayloadDisposition {
  /**
   * Reordering these entries changes their ordinals.
   */
  CONSUMED,

  PASS_THROUGH,
}

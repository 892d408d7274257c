package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Why a context update fired. [wire] is the reason's wire name, also returned by [toString].
 */
@EmbedInternalApi
public enum class PushReason(public val wire: String) {
  BASELINE("baseline"),
  ROUTE("route"),
  SCROLL("scroll"),
  ACTION("action"),
  INTERACTION("interaction"),
  OVERLAY("overlay"),
  MANUAL("manual");

  /**
   * Interpolating a reason yields its wire name, e.g. "route", not "ROUTE".
   */
  override fun toString(): String = wire
}

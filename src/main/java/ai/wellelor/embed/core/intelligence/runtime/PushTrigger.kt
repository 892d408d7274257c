package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * A context-push trigger source. Each source that could change what the expert sees registers one
 * with the [PushTriggerRegistry], which installs ALL of them.
 */
@EmbedInternalApi
public interface PushTrigger {
  /** Stable name of this source; the registry tracks installation by it. */
  public val name: String

  /** Installs this trigger, calling [fire] with the reason whenever it fires. */
  public fun install(fire: (PushReason) -> Unit)

  /** Removes this trigger. */
  public fun uninstall()
}

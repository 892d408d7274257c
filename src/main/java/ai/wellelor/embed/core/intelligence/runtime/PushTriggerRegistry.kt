package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Every push trigger that is part of a running session. [install] walks ALL registered triggers.
 * [onInstallError] reports (and skips) a trigger whose installation throws rather than crashing the
 * rest.
 */
@EmbedInternalApi
public class PushTriggerRegistry(
  private val onInstallError: ((String) -> Unit)? = null,
) {
  private val triggers = mutableListOf<PushTrigger>()
  /**
   * Keyed by name, so of two triggers that share a name, only the first is ever installed or
   * uninstalled.
   */
  private val installed = mutableSetOf<String>()

  /** Registers [trigger] to be installed with the session. */
  public fun register(trigger: PushTrigger) {
    // This neither dedupes nor installs; a trigger registered after install waits for the next
    // install call.
    triggers += trigger
  }

  /** Installs every registered trigger not yet installed. */
  public fun install(fire: (PushReason) -> Unit) {
    triggers.forEach { trigger ->
      if (trigger.name in installed) return@forEach
      try {
        trigger.install(fire)
        // The name is recorded only on success, so a trigger that threw is tried again on the next
        // install.
        installed += trigger.name
      } catch (e: Throwable) {
        onInstallError?.invoke(trigger.name)
      }
    }
  }

  /** Uninstalls every installed trigger; a trigger that fails to remove does not block the rest. */
  public fun uninstallAll() {
    triggers.forEach { trigger ->
      if (trigger.name !in installed) return@forEach
      try {
        trigger.uninstall()
      } catch (e: Throwable) {
      }
      // Removed even if uninstall threw, so the trigger can be installed again later.
      installed -= trigger.name
    }
  }

  /** The number of triggers currently installed. */
  public val installedCount: Int get() = installed.size
}

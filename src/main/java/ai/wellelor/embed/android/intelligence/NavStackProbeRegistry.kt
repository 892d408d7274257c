package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.exec.NavStackProbe
import androidx.navigation.NavController

/**
 * Process-global handle to the [NavStackProbe] used to track navigation.
 *
 * Hosts that use Jetpack Compose Navigation register their NavController:
 *
 * ```
 * NavHost(navController, startDestination = "...") { ... }
 * NavStackProbeRegistry.register(navController)
 * ```
 *
 * Other hosts can call [register] with a custom [NavStackProbe] or skip the
 * registration entirely, in which case [current] returns `null`.
 */
public object NavStackProbeRegistry {
  /**
   * Registration and reads may happen on different threads. Volatile makes the latest write
   * visible without a lock.
   */
  @Volatile
  private var probe: NavStackProbe? = null

  /** Register the Compose-NavController probe. */
  public fun register(navController: NavController) {
    // Replaces any earlier probe, so the last registration wins.
    probe = AndroidNavStackProbe(navController)
  }

  /** Register a custom probe. */
  public fun register(custom: NavStackProbe) {
    probe = custom
  }

  /** Clear the registered probe. */
  public fun clear() {
    // After this, current returns null and goBack returns false until something registers again.
    probe = null
  }

  /** Current probe, or `null` when none is registered. */
  public fun current(): NavStackProbe? = probe

  /**
   * Convenience: pop one level if the registered probe is a concrete
   * [AndroidNavStackProbe]; returns `false` otherwise.
   */
  public fun goBack(): Boolean = (probe as? AndroidNavStackProbe)?.goBack() ?: false
}

/*
 * Warns, in debug builds only, when an operation runs off the main thread.
 */
package ai.wellelor.embed.core.foundation

@EmbedInternalApi
fun assertOnMainThread(operation: String) {
    if (!isDebugBuild()) return
    // If the thread check itself throws, the function returns without warning.
    val onMain = runCatching { isOnMainThread() }.getOrElse { return }
    if (onMain) return
    EmbedLogger.warn("MainThread", "$operation ran OFF the main thread — reads are torn and results unreliable")
}

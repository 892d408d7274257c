/*
 * Holds the host app's version for event payloads, staying UNKNOWN until a non-blank value is set.
 */
package ai.wellelor.embed.core.foundation

@EmbedInternalApi
object HostAppInfo {
    const val UNKNOWN = "unknown"

    /**
     * Volatile so a value set on one thread is seen by payloads built on another.
     */
    @Volatile private var version: String = UNKNOWN

    val appVersion: String get() = version

    /**
     * Trims the input, so " 2.3 " becomes "2.3"; blank input leaves the current value unchanged.
     */
    fun setAppVersion(value: String) {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return
        version = trimmed
    }

    fun reset() {
        version = UNKNOWN
    }
}

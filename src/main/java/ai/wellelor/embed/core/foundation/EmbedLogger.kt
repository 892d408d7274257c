/*
 * Debug-only console logging with a shared tag and a scope prefix; each method checks
 * isDebugBuild() on every call and prints nothing otherwise.
 */
package ai.wellelor.embed.core.foundation

object EmbedLogger {
    private const val TAG = "WellelorEmbed"

    fun info(scope: String, message: String) {
        if (isDebugBuild()) {
            println("[$TAG][$scope] $message")
        }
    }

    fun warn(scope: String, message: String) {
        if (isDebugBuild()) {
            println("[$TAG][$scope] ⚠️ $message")
        }
    }

    fun error(scope: String, message: String, cause: Throwable? = null) {
        if (!isDebugBuild()) return
        // Appends the cause's class and message, e.g. " (IOException: timeout)"; no stack trace is
        // printed.
        val suffix = cause?.let { " (${it::class.simpleName}: ${it.message})" } ?: ""
        println("[$TAG][$scope] ❌ $message$suffix")
    }

    /**
     * Logs only the type and byte count, not the payload content.
     */
    fun payloadShape(scope: String, type: String, byteLength: Int) {
        if (isDebugBuild()) {
            println("[$TAG][$scope] payload type='$type' bytes=$byteLength")
        }
    }
}

package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.foundation.isDebugBuild
import ai.wellelor.embed.core.intelligence.cache.UiGraphResult
import ai.wellelor.embed.core.intelligence.cache.UiGraphTransport
import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Debug [UiGraphTransport]: appends each ui-graph payload as one line to a file in the app's
 * files directory ([pathFor]), then hands it to [delegate] unchanged. A failed write never
 * blocks the real send.
 */
internal class DebugUiGraphFileTransport(
    context: Context,
    private val delegate: UiGraphTransport,
) : UiGraphTransport {

    private val file = File(pathFor(context))

    override suspend fun send(payload: String, appUserId: String): UiGraphResult {
        withContext(Dispatchers.IO) {
            runCatching { file.appendText(payload + "\n") }
                .onFailure { EmbedLog.liveKitW("debug ui-graph write failed: ${it.message}") }
        }
        return delegate.send(payload, appUserId)
    }

    companion object {
        private const val FILE_NAME = "wellelor-ui-graph-debug.jsonl"

        /** On only in debug builds. */
        fun isActive(): Boolean = isDebugBuild()

        fun pathFor(context: Context): String = File(context.filesDir, FILE_NAME).absolutePath
    }
}

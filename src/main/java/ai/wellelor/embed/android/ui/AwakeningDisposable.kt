/*
 * Effect result that disposes the given AwakeningController when its DisposableEffect leaves
 * composition or restarts.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.core.intelligence.ui.AwakeningController
import androidx.compose.runtime.DisposableEffectResult

private class AwakeningDisposable(private val awakening: AwakeningController)
    : DisposableEffectResult {
    override fun dispose() {
        awakening.dispose()
    }
}

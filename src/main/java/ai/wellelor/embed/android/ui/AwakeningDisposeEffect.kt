/*
 * Disposal handle that releases the given AwakeningController when its effect leaves composition.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.core.intelligence.ui.AwakeningController

import androidx.compose.runtime.DisposableEffectResult

class AwakeningDisposeEffect(
    private val awakening: AwakeningController
) : DisposableEffectResult {
    override fun dispose() {
        awakening.dispose()
    }
}

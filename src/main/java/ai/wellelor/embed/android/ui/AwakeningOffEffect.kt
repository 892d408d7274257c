/*
 * Disposal handle that clears WidgetController's awakening flag when its effect leaves
 * composition.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.controllers.WidgetController

import androidx.compose.runtime.DisposableEffectResult

class AwakeningOffEffect : DisposableEffectResult {
    override fun dispose() {
        WidgetController.setAwakening(false)
    }
}

/*
 * Effect result that clears WidgetController's awakening flag when its DisposableEffect leaves
 * composition or restarts.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.controllers.WidgetController
import androidx.compose.runtime.DisposableEffectResult

private class AwakeningResetDisposable : DisposableEffectResult {
    override fun dispose() {
        WidgetController.setAwakening(false)
    }
}

/*
 * Renders the button as a clickable circular Surface and shares its position with the rest of the
 * widget through the injected MutableState fields. Each layout writes the root-space center into
 * fabCenterPx, and a tap reads it back, so awakening can only begin after at least one layout
 * pass.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.intelligence.config.isAwakeningEnabled
import ai.wellelor.embed.core.intelligence.ui.AwakeningController

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/** FAB content; measures its center on every layout and starts awakening or expands the widget on tap. */
internal class EmbedButtonAwakeningFabContent(
    private val awakening: AwakeningController,
    private val buttonScale: Float,
    private val agentName: String,
    private val isAutoOpen: MutableState<Boolean>,
    private val fabCenterPx: MutableState<Offset?>,
    private val launchAnchor: MutableState<Offset?>,
    private val isAwakening: State<Boolean>,
    private val gradient: Brush,
    private val config: State<WidgetConfig>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // A tap always clears isAutoOpen first. Awakening runs only when it is enabled and a
        // center has been measured; if fabCenterPx is still null, for example before the first
        // layout, the widget expands directly.
        val onClick = {
            isAutoOpen.value = false
            val launchFrom = fabCenterPx.value
            if (isAwakeningEnabled() && launchFrom != null) {
                // The anchor is written before awakening.start(), so it already holds the current
                // center when awakening begins.
                launchAnchor.value = launchFrom
                WidgetController.awakening = true
                awakening.start()
            } else {
                WidgetController.expand()
            }
        }
        val modifier =
            Modifier
                .onGloballyPositioned { coords ->
                    val pos = coords.positionInRoot()
                    // The center is the top-left corner plus half the size: a 56 by 56 layout at
                    // (100, 200) gives (128, 228).
                    val centerPx =
                        Offset(
                            x = pos.x + coords.size.width / 2f,
                            y = pos.y + coords.size.height / 2f,
                        )
                    // This is written on every layout pass, so the stored center follows the
                    // button whenever it moves.
                    fabCenterPx.value = centerPx
                }.size(EmbedDimensions.fabSize)
                .scale(buttonScale)
                .alpha(if (isAwakening.value) 0f else 1f)
                .semantics {
                    contentDescription = "Open $agentName assistant"
                }
        // Elevation drops to zero while awakening, matching the zero alpha set on the modifier.
        val elevation = if (isAwakening.value) 0.dp else EmbedDimensions.fabShadowElevation

        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = CircleShape,
            shadowElevation = elevation,
            content = {
                EmbedButtonSurfaceContent(gradient, config)
            },
        )
    }
}

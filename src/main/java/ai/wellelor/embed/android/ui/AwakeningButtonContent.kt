/*
 * Draws the collapsed floating button as a circular Surface and decides what a tap does. On every
 * layout pass the button stores its centre, in root coordinates, into fabCenterPxState. A tap
 * clears the auto-open flag. If awakening is enabled and a centre has been stored, the tap copies
 * it into launchAnchorState, sets the awakening flag on WidgetController and starts the
 * AwakeningController; otherwise it expands the widget directly. While isAwakeningState is true
 * the button is fully transparent and drops its shadow.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class AwakeningButtonContent(
    private val awakening:            AwakeningController,
    private val buttonScale:          Float,
    private val agentName:            String,
    private val isAutoOpenState:      MutableState<Boolean>,
    private val fabCenterPxState:     MutableState<Offset?>,
    private val launchAnchorState:    MutableState<Offset?>,
    private val isAwakeningState:     State<Boolean>,
    private val gradient:             Brush,
    private val configState:          State<WidgetConfig?>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val fabSize      = EmbedDimensions.FabSize
        val fabShadowElv = EmbedDimensions.FabShadowElevation

        // Launch the awakening animation from the FAB centre when possible, otherwise expand directly.
        val onClick: () -> Unit = {
            isAutoOpenState.value = false
            val launchFrom = fabCenterPxState.value
            if (isAwakeningEnabled() && launchFrom != null) {
                // Copies the centre as it was at tap time; later layout passes update
                // fabCenterPxState but leave this anchor alone.
                launchAnchorState.value = launchFrom
                WidgetController.setAwakening(true)
                awakening.start()
            } else {
                // Reached when awakening is disabled or when no layout pass has stored a centre
                // yet.
                WidgetController.expand()
            }
        }

        val fabModifier = Modifier
            .onGloballyPositioned { coords ->
                val origin = coords.positionInRoot()
                // The centre is the top-left corner plus half the size, e.g. origin (100, 400)
                // with a 56×56 px box gives (128, 428); scale and alpha only change drawing, so
                // they do not move it.
                fabCenterPxState.value =
                    Offset(
                        origin.x + coords.size.width  / 2f,
                        origin.y + coords.size.height / 2f,
                    )
            }
            .size(fabSize)
            .scale(buttonScale)
            .alpha(if (isAwakeningState.value) 0f else 1f)
            .semantics { contentDescription = "Open ${agentName} assistant" }

        // Goes with the zero alpha above, so the button casts no shadow while it is invisible.
        val shadowElevation = if (isAwakeningState.value) 0.dp else fabShadowElv

        Surface(
            onClick         = onClick,
            modifier        = fabModifier,
            shape           = CircleShape,
            shadowElevation = shadowElevation,
            content         =
                AwakeningFabContent(
                    gradient    = gradient,
                    configState = configState,
                ),
        )
    }
}

/*
 * Renders the collapsed circular launcher button as content for an AnimatedVisibility block. It is
 * packaged as a class that implements the composable lambda type, so a caller can pass an instance
 * directly. Tapping it reports an analytics event and writes the expanded and auto-open states
 * that the caller owns. Its face is either a rotating gradient ring around a logo or a static
 * tinted icon, chosen by a flag read during composition.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.core.api.models.WidgetConfig
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * isExpanded and isAutoOpen are shared MutableState objects, so writes made here are seen by every
 * composable holding the same objects; config is read during composition, so a new value
 * recomposes the button.
 */
internal class EmbedButtonVisibleContent(
    private val buttonScale: Float,
    private val agentName: String,
    private val isExpanded: MutableState<Boolean>,
    private val isAutoOpen: MutableState<Boolean>,
    private val gradient: Brush,
    private val config: State<WidgetConfig?>,
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // On tap the analytics event is sent first, then isExpanded becomes true and isAutoOpen is
        // cleared. scale is applied after size, so buttonScale 1.2 draws the button 20% larger
        // without changing its fabSize layout slot.
        Surface(
            onClick = {
                EmbedEvent.getInstance().event(EventKeys.ANALYTICS_DATA, mapOf("event_name" to "agent_tap_to_open"))
                isExpanded.value = true
                isAutoOpen.value = false
            },
            modifier = Modifier
                .size(EmbedDimensions.fabSize)
                .scale(buttonScale)
                .semantics { contentDescription = "Open $agentName assistant" },
            shape = CircleShape,
            shadowElevation = EmbedDimensions.fabShadowElevation,
        ) {
            // Colors are read inside the Surface content so they follow the current MaterialTheme;
            // background is passed as the ring's bgColor and primary tints the logo.
            val bgColor         = MaterialTheme.colorScheme.background
            val agentHeaderColor = MaterialTheme.colorScheme.primary
            val isAnimated = _embedButtonAnimatedLookout
            if (isAnimated) {
                // The transition is remembered only inside this branch, so it runs only while the
                // animated face is shown.
                val infiniteTransition = rememberInfiniteTransition(label = "gradient_rotation")
                // angle rises linearly from 0 to 360 over 3000 ms, then restarts at 0; the jump is
                // seamless because 0 and 360 degrees are the same orientation. For example, at 750
                // ms the angle is 90.
                val angle by infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue  = 360f,
                    animationSpec = infiniteRepeatable(
                        animation  = tween(durationMillis = 3000, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart,
                    ),
                    label = "gradient_angle",
                )
                // While config is null this branch draws nothing inside the Surface, so only the
                // empty circle with its shadow shows until a config arrives.
                config.value?.let { cfg ->
                    RotatingGradientFab(
                        modifier        = Modifier.size(EmbedDimensions.fabSize),
                        borderWidth     = EmbedDimensions.fabBorderWidth,
                        rotationDegrees = angle,
                        brush           = gradient,
                        bgColor         = bgColor,
                    ) {
                        KyooterLogo(size = EmbedDimensions.logoSpinner, color = agentHeaderColor)
                    }
                }
            } else {
                // Static face: the drawable fills fabSize on a primary-colored circle, inset by
                // pillVPadding and tinted onPrimary so it contrasts with that circle.
                Icon(
                    painter = painterResource(ai.wellelor.embed.android.R.drawable.ic_embed_agent),
                    contentDescription = "Open Agent",
                    modifier = Modifier
                        .size(EmbedDimensions.fabSize)
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                        .padding(EmbedDimensions.pillVPadding),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

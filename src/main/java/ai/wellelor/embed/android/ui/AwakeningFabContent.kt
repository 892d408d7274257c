package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.ui.components.AvatarContent
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.core.api.models.WidgetConfig
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush

/**
 * Interior of the FAB: a gradient ring turning once every 3000 ms around the agent avatar. The
 * avatar reads [configState] when drawn, so a config that arrives later shows without a new
 * content lambda.
 */
internal fun AwakeningFabContent(
    gradient: Brush,
    configState: State<WidgetConfig?>,
): @Composable () -> Unit = {
    val infiniteTransition = rememberInfiniteTransition(label = "gradient_rotation")
    val angle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "gradient_angle",
    )
    // Only the ring rotates; the avatar on top stays upright.
    Box(Modifier.fillMaxSize().rotate(angle).background(gradient, CircleShape))
    Box(
        Modifier
            .fillMaxSize()
            .padding(EmbedDimensions.FabBorderWidth)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.background),
    ) {
        AvatarContent(configState.value)
    }
}

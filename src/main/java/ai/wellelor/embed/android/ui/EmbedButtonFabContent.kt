/*
 * Draws the collapsed embed button as a circular, clickable Surface inside an animated-visibility
 * scope. A tap expands the widget through WidgetController and clears the shared auto-open flag.
 * The icon inside is drawn by AwakeningFabContent from the gradient and config.
 */
package ai.wellelor.embed.android.ui

import ai.wellelor.embed.android.controllers.WidgetController
import ai.wellelor.embed.android.ui.theme.EmbedDimensions
import ai.wellelor.embed.core.api.models.WidgetConfig
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.layout.size

@Composable
private fun AnimatedVisibilityScope.EmbedButtonFabContent(
  buttonScale: Float,
  agentName: String,
  isAutoOpen: MutableState<Boolean>,
  gradient: Brush,
  config: State<WidgetConfig?>,
) {
  // Remembered without keys, so the same lambda, holding the isAutoOpen object seen at first
  // composition, is reused across recompositions.
  val onClick: () -> Unit = remember {
    {
      WidgetController.expand()
      isAutoOpen.value = false
    }
  }

  // Keyed on agentName, so the spoken description is rebuilt whenever the name changes.
  val onSemantics: SemanticsPropertyReceiver.() -> Unit = remember(agentName) {
    {
      contentDescription = "Open $agentName assistant"
    }
  }

  // scale changes only drawing, so the layout footprint stays fabSize.
  Surface(
    onClick = onClick,
    modifier = Modifier
      .size(EmbedDimensions.FabSize)
      .scale(buttonScale)
      .semantics(properties = onSemantics),
    shape = CircleShape,
    shadowElevation = EmbedDimensions.FabShadowElevation,
  ) {
    AwakeningFabContent(gradient, config)()
  }
}

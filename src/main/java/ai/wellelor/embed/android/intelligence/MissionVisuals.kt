package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.core.intelligence.ui.ActiveBorderController
import ai.wellelor.embed.core.intelligence.ui.ActiveBorderPresenter
import ai.wellelor.embed.core.intelligence.ui.AwakeningController
import ai.wellelor.embed.core.intelligence.ui.HighlightController

/**
 * Per-mission visual primitives: the highlight controller, the active-border
 * controller and presenter, and the awakening controller, held together so
 * they can be disposed as one unit.
 */
public class MissionVisuals(
  public val highlight: HighlightController,
  public val border: ActiveBorderController,
  public val borderPresenter: ActiveBorderPresenter,
  public val awakening: AwakeningController,
) {
  /** Disposes the highlight controller, the border presenter and the awakening controller. */
  public fun dispose() {
    // Disposed in this order. If one dispose throws, the ones after it are skipped. The border
    // controller itself is never disposed here.
    highlight.dispose()
    borderPresenter.dispose()
    awakening.dispose()
  }
}

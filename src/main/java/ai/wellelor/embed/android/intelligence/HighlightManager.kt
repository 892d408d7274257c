package ai.wellelor.embed.android.intelligence

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.intelligence.NodeBounds
import ai.wellelor.embed.core.intelligence.uiActionConfig
import ai.wellelor.embed.core.intelligence.ui.highlightDefaultDurationMs
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton that holds the current highlight state.
 *
 * A monotonic [seq] counter ensures that two successive [show] calls with identical
 * payload still produce distinct [HighlightInfo] instances, since
 * `MutableStateFlow` de-duplicates by value equality.
 */
internal object HighlightManager {
  private val _state = MutableStateFlow<HighlightInfo?>(null)
  private var seq = 0L
  val state: StateFlow<HighlightInfo?> = _state.asStateFlow()

  /**
   * @param bounds        Target element bounds.
   * @param color         Color for border + gradient; defaults to the configured border color.
   * @param durationMs    Highlight duration; defaults to [highlightDefaultDurationMs].
   *                      Entry/exit timings and the exit animation come from the
   *                      highlight config.
   */
  fun show(
    bounds: NodeBounds,
    color: Color = parseHexColor(uiActionConfig.get().highlight.borderColor),
    durationMs: Long = highlightDefaultDurationMs(),
  ) {
    // Entry, exit and animation timings are read from one config snapshot per call. The default
    // color is read separately when the call is made.
    val cfg = uiActionConfig.get().highlight
    EmbedLog.uiTree(
      "[HighlightManager] show bounds=$bounds duration=${durationMs}ms exit=${cfg.exitAnimationType}",
    )
    // Incremented before building the value, so the first highlight carries seq 1 and every later
    // show gets a larger one.
    seq++
    _state.value =
      HighlightInfo(
        bounds = bounds,
        color = color,
        durationMs = durationMs,
        entryDurationMs = cfg.entryDurationMs,
        exitDurationMs = cfg.exitDurationMs,
        exitAnimationType = cfg.exitAnimationType,
        seq = seq,
      )
  }

  /**
   * Setting null when already null emits nothing new, because the flow treats equal values as
   * unchanged.
   */
  fun clear() {
    _state.value = null
  }
}

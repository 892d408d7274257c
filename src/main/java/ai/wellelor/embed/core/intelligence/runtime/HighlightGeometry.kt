package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.exec.bottomObstructionInset
import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

/**
 * Fraction (0.0-1.0) of the frame's height that lies between the top of the screen (0) and
 * [safeBottom]. Returns 0.0 for null bounds or a non-positive height.
 */
fun safeVerticalFraction(bounds: Bounds?, safeBottom: Double): Double {
    if (bounds == null) return 0.0
    val height = (bounds.bottom - bounds.top).toDouble()
    if (height <= 0.0) return 0.0
    // Example: top -100, bottom 300, safeBottom 200 gives visible 0..200, so 200 / 400 = 0.5.
    val visibleTop = maxOf(bounds.top.toDouble(), 0.0)
    val visibleBottom = minOf(bounds.bottom.toDouble(), safeBottom)
    val visibleHeight = maxOf(0.0, visibleBottom - visibleTop)
    return visibleHeight / height
}

/**
 * Clamps highlight [bounds] to the visible (safe) region: the viewport rect minus the bottom
 * obstruction inset plus a [safePad] margin when an obstruction exists. Returns [bounds] as is
 * when the clamp would invert it (target entirely behind the obstruction or degenerate).
 * Null in, null out.
 */
fun clampHighlightToSafeArea(bounds: Bounds?, snapshot: UiSnapshot, safePad: Double): Bounds? {
    if (bounds == null) return null
    val vw = snapshot.viewport.width
    val vh = snapshot.viewport.height
    val inset = bottomObstructionInset(snapshot)
    // The pad applies only when an obstruction exists: height 800, inset 100, safePad 8 gives
    // safeBottom 692.
    val safeBottom = (vh - (if (inset > 0.0) inset + safePad else 0.0)).toFloat()
    val l = maxOf(bounds.left, 0f)
    val t = maxOf(bounds.top, 0f)
    val r = minOf(bounds.right, vw.toFloat())
    val b = minOf(bounds.bottom, safeBottom)
    // Clamping would give a zero or negative size; keep the original bounds.
    if (b <= t || r <= l) return bounds
    return Bounds(l, t, r, b)
}

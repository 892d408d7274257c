/*
 * Holds the explore package's tuning thresholds and role sets, plus small pure geometry helpers
 * over Bounds: clamped area, intersection over union, and the distance from a node's center to the
 * viewport center. The helpers share no state and can be called in any order; a node without
 * bounds gets NO_BOUNDS_DISTANCE, so it reads as farther away than any node with real bounds.
 */
package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.tree.Bounds
import ai.wellelor.embed.core.intelligence.tree.NodeRole
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

const val DEFAULT_AMBIGUITY_RATIO = 0.85

const val DEFAULT_NEAR_MISS_FLOOR = 0.65

const val DEFAULT_PROMOTE_DEPTH = 8

const val MIN_VISIBLE = 0.05

const val HALF_VISIBLE = 0.50

/** Max fraction of the viewport a highlighted region may cover. */
const val MAX_HIGHLIGHT_VIEWPORT_FRAC = 0.80

val HIGHLIGHT_CONTAINER_ROLES = setOf(
    NodeRole.CARD, NodeRole.GROUP, NodeRole.ROW, NodeRole.BUTTON, NodeRole.LISTITEM,
    NodeRole.FORM_FIELD, NodeRole.SETTING_ROW,
)

val LOGICAL_CONTAINER_ROLES = setOf(
    NodeRole.FORM_FIELD, NodeRole.SETTING_ROW, NodeRole.CARD, NodeRole.LISTITEM,
)

val INTERACTIVE_CONTROL_ROLES = setOf(
    NodeRole.SWITCH, NodeRole.CHECKBOX, NodeRole.RADIO, NodeRole.SLIDER,
)

val HIGHLIGHT_BOUNDARY_ROLES = setOf(NodeRole.MODAL, NodeRole.OVERLAY, NodeRole.NAVIGATION)

/** Distance reported for a node without bounds (2^53 - 1). */
const val NO_BOUNDS_DISTANCE = 9.007199254740991E15

/**
 * Width and height are each clamped at zero, so null or inverted bounds give an area of 0.
 */
fun areaOf(b: Bounds?): Double {
    if (b == null) return 0.0
    val w = (b.right - b.left).coerceAtLeast(0f)
    val h = (b.bottom - b.top).coerceAtLeast(0f)
    return w.toDouble() * h
}

/** Intersection over union of two bounds. */
fun iouOf(a: Bounds, b: Bounds): Double {
    // Each axis overlap is clamped at zero; for example, [0,10]x[0,10] and [5,15]x[0,10] overlap
    // 5x10=50, and the union is 100+100-50=150, giving an IoU of one third.
    val ix = max(0.0, min(a.right, b.right).toDouble() - max(a.left, b.left))
    val iy = max(0.0, min(a.bottom, b.bottom).toDouble() - max(a.top, b.top))
    val inter = ix * iy
    if (inter <= 0.0) return 0.0
    val areaA = (a.right - a.left).toDouble() * (a.bottom - a.top)
    val areaB = (b.right - b.left).toDouble() * (b.bottom - b.top)
    val union = areaA + areaB - inter
    return if (union > 0.0) inter / union else 0.0
}

/**
 * For example, a 1080x1920 viewport gives a center of (540.0, 960.0).
 */
fun viewportCenter(snapshot: UiSnapshot): Pair<Double, Double> =
    snapshot.viewport.width / 2.0 to snapshot.viewport.height / 2.0

/**
 * Uses the Euclidean distance from the bounds midpoint; for example, bounds 0..100 on both axes
 * have a midpoint of (50, 50).
 */
fun centerDistance(node: UiNode, center: Pair<Double, Double>): Double {
    val b = node.bounds ?: return NO_BOUNDS_DISTANCE
    val cx = (b.left + b.right) / 2.0
    val cy = (b.top + b.bottom) / 2.0
    val dx = cx - center.first
    val dy = cy - center.second
    return sqrt(dx * dx + dy * dy)
}

fun hypot(dx: Double, dy: Double): Double = sqrt(dx * dx + dy * dy)

fun absDiff(a: Int, b: Int): Int = abs(a - b)

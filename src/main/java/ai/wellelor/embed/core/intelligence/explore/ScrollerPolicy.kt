package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot

// Pure policy for multi-axis scroll exploration.
//
// Only scrollables at the highest layer are considered. The result is a
// vertical axis and, when a target hint with bounds is given, an optional
// horizontal axis for strip-shaped scrollables (carousels / shelves).

/** Fraction of the viewport height above which a scrollable
 *  cannot be treated as the HORIZONTAL axis. */
const val MAX_CAROUSEL_HEIGHT_FRACTION: Double = 0.5

/// Optional `targetHint` biases the VERTICAL axis: prefer the smallest
/// scrollable containing the target's center whose height exceeds half the
/// viewport (falling back to the largest when none qualifies). The
/// horizontal axis is the smallest other scrollable whose vertical span
/// covers the target's vertical center and whose height is ≤
/// [MAX_CAROUSEL_HEIGHT_FRACTION] of the viewport. Without a hint the
/// vertical axis is the largest scrollable and the horizontal axis is null.
fun pickScrollContainers(
    snapshot: UiSnapshot,
    targetHint: UiNode? = null,
): ScrollPlan {
    // Keep only scrollables at the highest layer.
    val allScrollables = snapshot.nodes.filter { it.scrollable && it.bounds != null }
    // With no usable scrollables both axes are null; returning here also keeps maxOf below from
    // throwing on an empty list.
    if (allScrollables.isEmpty()) return ScrollPlan(vertical = null, horizontal = null)
    val topLayer = allScrollables.maxOf { it.layer }
    // Every scrollable on the top layer is kept, so scrollables that share that layer all compete.
    val scrollables = allScrollables.filter { it.layer == topLayer }
    // A "vertical-capable" viewport is more than half the screen tall.
    val minVerticalHeight = snapshot.viewport.height * 0.5

    // Default pick: biggest. This is also the vertical-axis fallback.
    val largest = scrollables.maxByOrNull { areaOf(it.bounds) }

    // ── Vertical axis: smallest tall scrollable with the target center inside ─
    var verticalPick = largest
    if (targetHint != null) {
        val target = targetHint.bounds
        if (target != null) {
            val midX = ((target.left + target.right) / 2f)
            val midY = ((target.top + target.bottom) / 2f)
            // A non-positive viewport height turns off the height test, so any scrollable holding
            // the target center qualifies.
            val candidates = scrollables.filter { s ->
                val b = s.bounds!!
                midX >= b.left && midX <= b.right &&
                    midY >= b.top && midY <= b.bottom &&
                    (snapshot.viewport.height <= 0 || (b.bottom - b.top) > minVerticalHeight)
            }
            // When nothing tall contains the center, the largest top-layer scrollable is used even
            // though it may not hold the target.
            verticalPick = candidates.minByOrNull { areaOf(it.bounds) }
                ?: largest
        }
    }

    // ── Horizontal axis: smallest STRIP scrollable whose vertical
    // span covers the target's vertical center.
    //
    // Skipped when `targetHint.bounds == null`.
    val horizontal: UiNode? =
        if (targetHint?.bounds != null) {
            val target = targetHint.bounds!!
            val targetMidY = ((target.top + target.bottom) / 2f)
            val maxCarouselHeight = snapshot.viewport.height * MAX_CAROUSEL_HEIGHT_FRACTION
            // Only the vertical center is tested, so a strip can qualify even when the target lies
            // beside it; a 1000 px viewport allows strips up to 500 px tall.
            val candidates = scrollables.filter { s ->
                val b = s.bounds!!
                // Exclude the vertical axis itself.
                !(verticalPick != null && s.index == verticalPick.index) &&
                    targetMidY >= b.top && targetMidY <= b.bottom &&
                    (snapshot.viewport.height <= 0 ||
                        (b.bottom - b.top) <= maxCarouselHeight)
            }
            candidates.minByOrNull { areaOf(it.bounds) }
        } else {
            null
        }

    return ScrollPlan(vertical = verticalPick, horizontal = horizontal)
}

/// Multi-axis find-or-scroll.
///
/// Tries the current snapshot first (fast path). On miss, iterates
/// `deps.scrollers` and forwards to `findOrScroll` once per axis. The
/// per-axis budget splits both `maxAttempts` and `scanTimeoutMs` across
/// the axes.
///
/// Stops at the first axis that returns a result. Accumulates
/// `attempts` across all axes. When no scrollers are available, returns
/// `FindFailureReason.NO_SCROLLER`.
suspend fun findOrScrollAxes(
    deps: AxesScanDeps,
    target: FindTarget,
    direction: ScanDirection = ScanDirection.BOTH,
    config: ScanConfig = ScanConfig(),
    stepPixels: Int? = null,
    seed: UiSnapshot? = null,
): ScanResult {
    // Trivial target returns EMPTY_TARGET immediately.
    if (isEmptyTarget(target)) {
        return ScanResult(null, FindFailureReason.EMPTY_TARGET, attempts = 0)
    }
    val scrollers = deps.scrollers.filterNotNull()
    val firstSnapshot = seed ?: deps.capture()
        ?: return ScanResult(null, FindFailureReason.CAPTURE_FAILED, attempts = 0)

    // Fast path: already in the viewport? No need to touch any axis.
    // Matches without bounds are skipped.
    val primaryHit = deps.explorer.find(firstSnapshot, target)
    // A match without bounds is not returned here, and the scan goes on as if nothing was found.
    if (primaryHit != null && primaryHit.node.bounds != null) {
        return ScanResult(result = primaryHit, reason = null, attempts = 0)
    }
    // This is checked after the fast path, so a target already on screen is found even with no
    // scrollers.
    if (scrollers.isEmpty()) {
        return ScanResult(null, FindFailureReason.NO_SCROLLER, attempts = 0)
    }
    // Split per-axis budget.
    val axesCount = scrollers.size
    // Integer division drops the remainder: 10000 ms over 3 axes gives 3333 ms each. The floor of
    // 1 can raise the total, e.g. maxAttempts 1 across 3 axes allows 3 attempts.
    val perAxisTimeout = (config.scanTimeoutMs / axesCount).coerceAtLeast(1L)
    var totalAttempts = 0
    var lastResult: ScanResult = ScanResult(null, FindFailureReason.NOT_FOUND, attempts = 0)
    for ((idx, scroller) in scrollers.withIndex()) {
        // Cancellation is checked only between axes, and the attempts already spent are reported.
        if (deps.signal.isCancelled) {
            return ScanResult(null, FindFailureReason.CANCELLED, attempts = totalAttempts)
        }
        val axisDeps = ScanDeps(
            explorer = deps.explorer,
            capture = deps.capture,
            scroller = scroller,
            now = deps.now,
            signal = deps.signal,
            sleep = deps.sleep,
        )
        val axisConfig = config.copy(
            maxAttempts = (config.maxAttempts / axesCount).coerceAtLeast(1),
            scanTimeoutMs = perAxisTimeout,
        )
        // First axis receives the already-captured snapshot.
        val axisSeed = if (idx == 0) firstSnapshot else null
        val axisResult = findOrScroll(
            deps = axisDeps,
            target = target,
            direction = direction,
            config = axisConfig,
            stepPixels = stepPixels,
            seed = axisSeed,
        )
        totalAttempts += axisResult.attempts
        if (axisResult.result != null) {
            return ScanResult(
                result = axisResult.result,
                reason = null,
                attempts = totalAttempts,
            )
        }
        lastResult = axisResult
    }
    // When every axis fails, the reason comes from the last axis tried, while attempts are summed
    // over all axes.
    return ScanResult(
        result = lastResult.result,
        reason = lastResult.reason,
        attempts = totalAttempts,
    )
}

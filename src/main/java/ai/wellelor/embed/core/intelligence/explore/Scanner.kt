package ai.wellelor.embed.core.intelligence.explore

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.tree.jsRound

/** Wait before re-checking a scroller that reports it cannot scroll in the requested direction. */
const val PAGINATION_GRACE_MS: Long = 500

/**
 * Adaptive step: [ScanConfig.scrollStepFraction] of the viewport extent along [axis], floored at
 * [config]'s minStepPx; [ScanConfig.defaultStepPx] when the viewport has no extent.
 */
fun adaptiveStep(snapshot: UiSnapshot, axis: ScrollAxis, config: ScanConfig = ScanConfig()): Int {
  val extent = if (axis == ScrollAxis.VERTICAL) snapshot.viewport.height else snapshot.viewport.width
  if (extent <= 0) return config.defaultStepPx
  // For example, extent 800 and fraction 0.5 give 400, unless minStepPx is larger.
  return maxOf(config.minStepPx, jsRound(extent * config.scrollStepFraction))
}

/**
 * Stable id + bounds of every visible node, FNV-1a.
 */
fun snapshotFingerprint(snapshot: UiSnapshot): Long {
  // Long multiplication wraps, giving the same bits as unsigned 64-bit FNV.
  var h: Long = 0xcbf29ce484222325uL.toLong()
  val prime = 0x100000001b3L

  // Folds the four bytes of [v], lowest first.
  fun mix(v: Int) {
    var x = v
    repeat(4) {
      h = h xor (x and 0xFF).toLong()
      h *= prime
      x = x ushr 8
    }
  }

  fun mixString(s: String) {
    for (char in s) {
      // Each UTF-16 code unit is folded whole, not split into bytes.
      h = h xor char.code.toLong()
      h *= prime
    }
  }

  for (node in snapshot.nodes) {
    // Hidden nodes are skipped, so changes to them leave the fingerprint unchanged.
    if (!node.visible) continue
    mixString(node.stableId)
    val bounds = node.bounds
    if (bounds == null) {
      mix(Int.MIN_VALUE)
    } else {
      // Only left and top are folded; a resize at the same origin keeps the fingerprint.
      mix(jsRound(bounds.left))
      mix(jsRound(bounds.top))
    }
  }
  return h
}

/** Empty predicate (stable id, identifier, text, role, bounds, tokens all null or empty). */
fun isEmptyTarget(t: FindTarget): Boolean {
  return t.stableId.isNullOrEmpty() &&
      t.identifier.isNullOrEmpty() &&
      t.text.isNullOrEmpty() &&
      t.role == null &&
      t.bounds == null &&
      t.tokens.isNullOrEmpty()
}

/**
 * Drive find-with-side-effect in the [ScanDirection] requested (BOTH goes FORWARD first, then
 * BACKWARD only when the forward pass did not itself run out of attempts).
 *
 * Pre-flight, before any scroll:
 *  1. empty predicate   → EMPTY_TARGET;
 *  2. no scroller       → a single explorer.find on [seed] or a fresh capture
 *     (not found → NO_SCROLLER, failed capture → CAPTURE_FAILED).
 *
 * Wire parity: the scan timeout reports as [FindFailureReason.SCROLL_END_REACHED].
 *
 * [seed] is used for the pre-flight and the first forward capture; the backward pass starts from
 * it only when the direction is BACKWARD.
 *
 * [stepPixels] overrides the adaptive step for the whole scan.
 */
suspend fun findOrScroll(
  deps: ScanDeps,
  target: FindTarget,
  direction: ScanDirection = ScanDirection.BOTH,
  config: ScanConfig = ScanConfig(),
  stepPixels: Int? = null,
  seed: UiSnapshot? = null,
): ScanResult {
  if (isEmptyTarget(target)) {
    return ScanResult(null, FindFailureReason.EMPTY_TARGET, 0)
  }
  val start = deps.now()
  var attempts = 0

  /** One directional scan to end, budget, or find. `sign` is +1 forward / -1 backward.
   * A visited-fingerprint set detects revisited pages as the end of scroll. */
  suspend fun scanOnce(sign: Int, seedSnapshot: UiSnapshot?): ScanResult {
    val visited = HashSet<Long>()
    var pendingSeed = seedSnapshot
    var pagingGraceUsed = false
    while (true) {
      if (deps.signal.isCancelled) {
        return ScanResult(null, FindFailureReason.CANCELLED, attempts)
      }
      // The seed serves only the first iteration; later ones capture fresh.
      val snapshot = pendingSeed ?: deps.capture() ?: return ScanResult(null, FindFailureReason.CAPTURE_FAILED, attempts)
      pendingSeed = null
      // A match without bounds counts as not found, and scanning continues.
      deps.explorer.find(snapshot, target)?.let { if (it.node.bounds != null) return ScanResult(it, null, attempts) }

      val fingerprint = snapshotFingerprint(snapshot)
      // visited is per pass, so the backward pass may revisit pages the forward pass saw without
      // ending early.
      if (!visited.add(fingerprint)) {
        return ScanResult(null, FindFailureReason.SCROLL_END_REACHED, attempts)
      }

      // attempts and start are shared by both passes, so maxAttempts and scanTimeoutMs cap the
      // whole BOTH scan, not each direction.
      attempts++
      if (attempts >= config.maxAttempts) {
        return ScanResult(null, FindFailureReason.MAX_ATTEMPTS_REACHED, attempts)
      }
      if (deps.now() - start >= config.scanTimeoutMs) {
        EmbedLogger.info(TAG, "scan TIMEOUT after $attempts attempt(s) / ${config.scanTimeoutMs}ms — reported as scroll_end_reached (wire parity)")
        return ScanResult(null, FindFailureReason.SCROLL_END_REACHED, attempts)
      }

      val activeScroller = deps.scroller
          ?: return ScanResult(null, FindFailureReason.NO_SCROLLER, attempts)
      // A scroller that reports it cannot move gets one grace wait; the next pass re-captures, and
      // an unchanged page repeats its fingerprint and ends as SCROLL_END_REACHED, as does a second
      // refusal to move.
      if (activeScroller.canScroll(sign) == false) {
        if (pagingGraceUsed) return ScanResult(null, FindFailureReason.SCROLL_END_REACHED, attempts)
        pagingGraceUsed = true
        deps.sleep(PAGINATION_GRACE_MS)
        continue
      }
      val step = stepPixels ?: adaptiveStep(snapshot, activeScroller.axis, config)
      // Cancellation is checked again just before moving, since the step computation can sit after
      // a grace sleep.
      if (deps.signal.isCancelled) {
        return ScanResult(null, FindFailureReason.CANCELLED, attempts)
      }
      val before = activeScroller.currentOffset()
      activeScroller.scrollBy(sign * step)
      if (ScrollOutcome(before, activeScroller.currentOffset()).definitelyDidNotMove) {
        return ScanResult(null, FindFailureReason.SCROLL_END_REACHED, attempts)
      }
    }
  }

  val scroller = deps.scroller
  if (scroller == null) {
    // Without a scroller a single lookup on the seed or a fresh capture decides.
    val snapshot = seed ?: deps.capture() ?: return ScanResult(null, FindFailureReason.CAPTURE_FAILED, attempts)
    val result = deps.explorer.find(snapshot, target)
    return if (result != null && result.node.bounds != null) {
      ScanResult(result, null, attempts)
    } else {
      ScanResult(null, FindFailureReason.NO_SCROLLER, attempts)
    }
  }

  if (direction == ScanDirection.FORWARD || direction == ScanDirection.BOTH) {
    val forward = scanOnce(sign = 1, seed)
    if (forward.result != null) return forward
    if (direction == ScanDirection.FORWARD || attempts >= config.maxAttempts) {
      return forward
    }
  }
  if (direction != ScanDirection.BACKWARD && direction != ScanDirection.BOTH) {
    return ScanResult(null, FindFailureReason.NOT_FOUND, attempts)
  }
  // In BOTH the backward pass captures fresh, because the seed shows the page before the forward
  // scrolling.
  val backwardSeed = if (direction == ScanDirection.BACKWARD) seed else null
  return scanOnce(sign = -1, backwardSeed)
}

private const val TAG = "Scan"

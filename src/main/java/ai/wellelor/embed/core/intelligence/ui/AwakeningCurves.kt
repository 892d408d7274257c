package ai.wellelor.embed.core.intelligence.ui

import ai.wellelor.embed.core.foundation.EmbedInternalApi

import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * The awakening animation curve table. Pure math, no Compose/Android dependencies; the renderer
 * samples these functions over normalized progress `t` in `[0, 1]`.
 */
@EmbedInternalApi
public object AwakeningCurves {

    // Forward and reverse run durations.
    public const val FORWARD_MS: Long = 2000L
    public const val REVERSE_MS: Long = 700L

    /** Fraction of the forward timeline where [AwakeningEvent.Landed] is fired. */
    public const val LANDED_AT: Float = 0.95f

    /** Delay after a forward start before [AwakeningEvent.Expand] fires. */
    public const val DEFERRED_EXPAND_MS: Long = 1900L

    /** Orb size in dp. */
    public const val ORB_SIZE_DP: Float = 60f

    // Phase boundaries in normalized progress.
    public const val P1_END: Float = 0.10f
    /**
     * Boundaries must be strictly ascending and P3_END must be below 1, because the curves divide
     * by each gap and by 1 - P3_END.
     */
    public const val P2_END: Float = 0.45f
    public const val P3_END: Float = 0.65f

    /** Amplitude of the vertical lift of the arc, in px. */
    public const val ARC_LIFT_PX: Float = 40f

    /** Orb scale: a quick pop to 1.08, held, a bump to 1.18 and back, then an ease back to 1.00. */
    public fun scale(t: Float): Float = when {
        // At t = P1_END this reaches exactly 1.08, so it joins the plateau with no jump.
        t < P1_END -> 1f + 0.08f * (t / P1_END)                                                          // 1.00 -> 1.08
        t < P2_END -> 1.08f                                                                              // plateau
        // sin peaks at p = 0.5, that is t = 0.55, giving 1.18, and it returns to 1.08 at t =
        // P3_END.
        t < P3_END -> { val p = (t - P2_END) / (P3_END - P2_END); 1.08f + 0.10f * sin(p * PI.toFloat()) } // 1.08 -> 1.18 -> 1.08
        else -> { val p = ((t - P3_END) / (1f - P3_END)).coerceIn(0f, 1f); 1.08f - 0.08f * easeOutCubic(p) } // 1.08 -> 1.00
    }

    /**
     * Orb opacity: fades in over the first 4 %, holds fully opaque, then fades out over the last 3 %.
     */
    public fun opacity(t: Float): Float = when {
        t < 0.04f -> t / 0.04f                              // fade-in   (0 -> 1)
        t < 0.97f -> 1f                                      // held fully opaque
        else -> ((1f - t) / 0.03f).coerceIn(0f, 1f)         // fade-out  (1 -> 0)
    }

    /**
     * Full-screen scrim alpha: ramps up to `0.28` between [P1_END] and [P2_END], holds until
     * [P3_END], then fades back out.
     */
    public fun scrim(t: Float): Float = when {
        t < P1_END -> 0f
        // Worked example: at t = 0.275 the scrim alpha is 0.5 * 0.28 = 0.14.
        t < P2_END -> ((t - P1_END) / (P2_END - P1_END)) * 0.28f
        t < P3_END -> 0.28f
        else -> 0.28f * (1f - ((t - P3_END) / (1f - P3_END)).coerceIn(0f, 1f))
    }

    /**
     * The landing-burst progress in `[0, 1]` over `P2_END`→`P3_END`. Outside `t` in `[0.42, 0.72]`
     * the burst is idle and the helper returns `null`.
     */
    public fun burstProgress(t: Float): Float? {
        if (t < 0.42f || t > 0.72f) return null
        // The window is wider than P2_END..P3_END. coerceIn pins p to 0 before 0.45 and to 1 after
        // 0.65, so the burst idles at its ends there.
        return ((t - P2_END) / (P3_END - P2_END)).coerceIn(0f, 1f)
    }

    /**
     * A `0.55 * sin(pi * p)` bell over the burst progress (`0` at the edges, `0.55` mid-burst) for the
     * bloom's opacity. `0` outside the burst window.
     */
    public fun bloomAlpha(t: Float): Float {
        val p = burstProgress(t) ?: return 0f
        // At t = 0.55, p is 0.5 and the alpha is 0.55. At p of 0 or 1 it is near 0.
        return sin(p * PI.toFloat()) * 0.55f
    }

    /**
     * The gather progress in `[0, 1]`, reaching `1` at `t = 0.10`. Returns `null` once `t` exceeds
     * `0.18`.
     */
    public fun gatherProgress(t: Float): Float? {
        if (t > 0.18f) return null
        // Between t = 0.10 and 0.18 this holds at 1, and it becomes null afterwards.
        return (t / 0.10f).coerceIn(0f, 1f)
    }
}

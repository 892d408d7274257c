package ai.wellelor.embed.android.ui.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Structural dimensions, fixed pixel offsets, and Animation timings.
 * These belong to no specific hierarchy tier; they are fixed spatial values
 * or interaction constants that stay the same across themes.
 */
object EmbedDimensions {

    // ── Structural sizing ─────────────────────────────────────────────────────
    val FabSize              = 60.dp
    val FabShadowElevation   = 8.dp
    /** Width of the rotating gradient ring around the avatar inside the FAB. */
    val FabBorderWidth       = 3.dp
    val FabSnappedExtraPadding = 32.dp

    // ── Default inset (EmbedWidgetOverlay) ────────────────────────────────────
    val DefaultInsetRight    = 10 // dp
    /**
     * These insets are plain Int counts of dp, not Dp values, so each use needs .dp or a density
     * conversion.
     */
    val DefaultInsetBottom   = 60 // dp
    val DefaultInsetTop      = 20 // dp

    // ── Tooltip geometry ──────────────────────────────────────────────────────
    val TooltipMaxWidth      = 200.dp
    val TooltipCornerRadius  = 12.dp
    val TooltipFontSize      = 13.sp
    /**
     * This literal equals FabSize plus FabShadowElevation (60 + 8 = 68), but it does not follow
     * changes to either value.
     */
    val TooltipVerticalOffset = 68.dp

    // ── Expanded card layout ──────────────────────────────────────────────────
    val ExpandedCardCornerRadius     = 50.dp
    val ExpandedCardMinWidth         = 52.dp
    /** Share of the available width the expanded card takes. */
    const val ExpandedCardWidthFraction = 0.92f

    // ── Avatar mode layout ────────────────────────────────────────────────────

    /** Gap between the safe-area (status-bar) inset and the video's top edge. */
    val AvatarVideoTopGap            = 16.dp
    /** Gap between the capsule top and the card's top edge. */
    val AvatarTopBarTopGap           = 4.dp
    /** Height of the top-bar row (segmented toggle / live pill / action cluster). */
    val AvatarTopBarRowHeight        = 42.dp
    /** Horizontal padding of the top-bar row. */
    val AvatarTopBarSidePadding      = 12.dp
    /** Wider gap (spread the row when space allows). */
    val AvatarTopBarGapWide          = 8.dp
    /** Tighter gap (fallback when the row needs to compress). */
    val AvatarTopBarGapTight         = 5.dp
    /** Inset of the segmented control's inner track from its pill edge. */
    val AvatarSegmentedInset         = 4.dp
    /** Corner radius for the segmented control + its inner segments. */
    val AvatarSegmentedCorner        = 34.dp
    /** Per-segment horizontal padding. */
    val AvatarSegmentPaddingH        = 16.dp
    /** Per-segment vertical padding. */
    val AvatarSegmentPaddingV        = 8.dp
    /** Corner radius for the pill-style surfaces (live pill, action pill). */
    val AvatarPillCorner             = 30.dp
    /** Hairline stroke width for the surface pills. */
    val AvatarPillBorderWidth        = 1.dp
    /** Radius of the outer glow ring underneath the card. */
    val AvatarPillGlowRadius         = 11.dp
    /** Alpha of the outer glow ring. */
    const val AvatarPillGlowAlpha    = 0.18f
    /** Horizontal padding inside the live pill. */
    val AvatarLivePillPaddingH       = 13.dp
    /** Vertical padding inside the live pill. */
    val AvatarLivePillPaddingV       = 8.dp
    /** "LIVE" dot diameter. */
    val AvatarLiveDotSize            = 7.dp

    // ── Avatar action + bottom bars ───────────────────────────────────────────
    /** Circular action button (fullscreen / super agent) diameter. */
    val AvatarCircleButtonSize       = 42.dp
    /** Icon size inside the circular action buttons. */
    val AvatarCircleIconSize         = 20.dp

    /** "Connecting" ring diameter. */
    val AvatarConnectingRingSize     = 132.dp
    /** "Connecting" ring stroke width. */
    val AvatarConnectingRingStroke   = 3.dp
    /** "Connecting" translucent avatar disc inside the ring. */
    val AvatarConnectingAvatarSize   = 104.dp
    /** Spin duration for the connecting ring (ms). */
    const val AvatarConnectingSpinMs  = 1400
    /** Pulse duration for the connecting avatar's alpha (ms). */
    const val AvatarConnectingPulseMs = 900
    /** Height of the top gradient scrim. */
    val AvatarScrimTopHeight         = 140.dp
    /** Fraction of the card the bottom scrim covers. */
    const val AvatarScrimBottomFraction = 0.58f
    /** Vertical gap between the bottom scrim and the control bar. */
    val AvatarBottomBarGap           = 18.dp
    /** Height of the bottom bar (mic + input + end-call / closed pill). */
    val AvatarBottomBarHeight        = 44.dp
    /** Horizontal padding of the bottom bar. */
    val AvatarBottomBarSidePadding   = 16.dp
    /** Gap between clustered controls in the bottom bar. */
    val AvatarClusterGap             = 6.dp
    /** Fraction of the bar the input pill occupies on a wide phone. */
    const val AvatarInputWidthFraction = 0.65f

    /** Input pill + send button. */
    val AvatarInputCorner            = 30.dp
    val AvatarInputPaddingStart      = 18.dp
    val AvatarInputPaddingEnd        = 5.dp
    /**
     * The 38.dp send button plus 3.dp above and below gives 44.dp, the same as
     * AvatarBottomBarHeight.
     */
    val AvatarInputPaddingV          = 3.dp
    const val AvatarInputDisabledAlpha = 0.5f
    val AvatarSendButtonSize         = 38.dp

    /** Bare icon button inside the input (attach / stt / voice). */
    val AvatarBareIconBox            = 42.dp
    /** Gap between the bare icons in the input pill. */
    val AvatarBareIconGap            = 8.dp
    /** Gap between the endCall button and the text input. */
    val AvatarEndCallGap             = 14.dp
    /** Glyph size for the bare icons in the input pill. */
    val AvatarCaptionsIconSize       = 28.dp

    /** Mic button glyph + square. */
    val AvatarMicIconSize            = 32.dp

    // ── Avatar voice-mode layout ──────────────────────────────────────────────
    /** GL wave orb outer ring + avatar face. */
    val AvatarOrbRingSize            = 150.dp
    val AvatarOrbRingWidth           = 5.dp
    /**
     * The ring and orb differ by 10.dp, which leaves 5.dp on each side, the same as
     * AvatarOrbRingWidth.
     */
    val AvatarOrbSize                = 140.dp
    /** Top/Status line to the orb. */
    val AvatarVoiceTopGap            = 10.dp
    /** Orb to the "Connected" line. */
    val AvatarVoiceOrbGap            = 18.dp
    /** "Connected" to the "Waiting..." line. */
    val AvatarVoiceLineGap           = 12.dp
    /** "Waiting..." line to the waveform gap. */
    val AvatarVoiceWaveGap           = 22.dp
    /** Orb breathing tween duration (ms). */
    const val AvatarOrbPulseMs        = 3000
    /** Glow radial spread around the orb. */
    val AvatarOrbGlowSpread          = 26.dp
    /** Waveform bar geometry. */
    const val AvatarWaveBarCount      = 24
    /**
     * Laid out in one row, the 24 bars take 24 × 3 + 23 × 4 = 164.dp of width.
     */
    val AvatarWaveBarWidth           = 3.dp
    val AvatarWaveBarGap             = 4.dp
    val AvatarWaveMinHeight          = 4.dp
    val AvatarWaveMaxHeight          = 38.dp
    /** Waveform breathing tween duration (ms). */
    const val AvatarWaveBarMs         = 350

    /**
     * Total vertical reserve at the card's top while in bubble / error mode —
     * the chat + error content must clear [AvatarTopBarTopGap] + the row +
     * a small breath below it.
     */
    val AvatarTopBarReserve          = AvatarTopBarTopGap + AvatarTopBarRowHeight + 10.dp

    /** Chat message bubbles + accompanying scrollable area. */
    val AvatarChatSidePadding        = 16.dp
    val AvatarBubbleCorner           = 16.dp
    val AvatarBubblePaddingH         = 14.dp
    val AvatarBubblePaddingV         = 10.dp
    val AvatarBubbleGap              = 10.dp
    const val AvatarBubbleMaxWidthFraction = 0.78f

    // ── Animation timings ─────────────────────────────────────────────────────
    const val SnapAnimDuration   = 250  // ms
    const val ExpandAnimDuration  = 240  // ms
    const val CollapseAnimDuration = 200 // ms
    /**
     * The FAB fades out in 120 ms, half of ExpandAnimDuration, so it is gone before the card
     * finishes growing.
     */
    const val FabHandoffOutDuration = 120 // ms — buttonPhase 1→0 as card scales up
    /**
     * At 160 ms the FAB return is shorter than CollapseAnimDuration (200 ms).
     */
    const val FabHandoffInDuration  = 160 // ms — buttonPhase 0→1 as card scales down
    /**
     * The card never draws below 88% height during the handoff.
     */
    const val CardScaleFloor        = 0.88f // scale.y at buttonPhase=0.5 (minimum visible)
    const val FabScaleFloor         = 0.70f // button scale at buttonPhase=0.0 (biggest, behind card)
    /**
     * This is a half-period, so one full grow-and-shrink breathe takes 2000 ms.
     */
    const val BreatheAnimDuration = 1000  // ms — idle FAB breathe tween half-period
    const val BreatheScale        = 1.08f // target scale at peak of breathe
    /**
     * These delays are typed Long, unlike the Int durations above, so they pass directly to
     * Long-millisecond APIs such as coroutine delay.
     */
    const val DefaultCloseDelayMs    : Long = 15_000 // ms — time until auto-collapse after user speech
    const val CallTimerIntervalMs    : Long = 1_000  // ms — interval used to refresh call timer text
    const val DefaultCollapsedTimeMs : Long = 15_000 // ms — duration to show collapsed FAB before auto-hiding
    const val PulseAnimDuration   = 1500  // ms — full pulse cycle for the call button ring
    const val PulseMaxScale       = 1.45f // peak scale of the expanding ring
    const val PulseAlpha          = 0.45f // initial alpha of the ring (fades to 0 at PulseMaxScale)
    /**
     * Typed Long so it needs no conversion when used as a poll delay.
     */
    const val AudioPollIntervalMs  = 500L   // ms — how often audio levels are polled
    const val AudioLevelThreshold  = 0.05f  // min averaged audioLevel that counts as "voice present"
    /**
     * This is raw pixels, not dp, so the physical size of the sticky zone changes with screen
     * density.
     */
    const val ScrollNearBottomPx   = 50     // px — within this of maxValue = "sticky" bottom
    // ─────────────────────────────────────────────────────────────────────────
    // Avatar / video mode
    // ─────────────────────────────────────────────────────────────────────────

    /** Duration of the avatar overlay's enter / exit animation. */
    const val AvatarEnterExitMs        = 280   // ms

    /** Cross-fade between the chat and video tabs. */
    const val AvatarTabSwitchMs        = 250   // ms

    /** Segment-selection slide + pill resize. */
    const val AvatarSegmentAnimMs      = 200   // ms

    /** Fraction of the overlay height taken by the avatar video. */
    const val AvatarVideoHeightFraction = 0.7f

    /** Floor of the avatar-face → video-tile fade. */
    const val AvatarVideoFadeFraction = 0.4f
}

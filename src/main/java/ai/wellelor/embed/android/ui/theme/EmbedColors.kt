package ai.wellelor.embed.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Centralised colour constants for the overlay UI.
 *
 * All colours are ARGB-packed `Long` literals matching the Compose
 * `Color(0xAARRGGBB)` form.
 */
object EmbedColors {

    /** Default embed accent colour. */
    val DefaultAccent = Color(0xFF6C63FF)

    /** Mic button background while voice capture is idle (dark chip). */
    val MicButtonBackground = Color(0xFF2A2A2A)

    /** Mic button background while voice capture is active (red). */
    val MicActiveBackground = Color(0xFFCC0000)

    /** Captions toggle when not yet active. */
    val CaptionsOffGrey = Color(0xFF8E8E8E)

    /** Disc shown in place of avatar art that is not loaded (deep navy). */
    val AvatarPlaceholderFill = Color(0xFF1E2A5A)

    /** The agent's name on [AvatarPlaceholderFill]. */
    val AvatarPlaceholderText = Color.White

    // ── Avatar fullscreen view tokens ───────────────────────────────────────

    /** Translucent black pill background (~40% opacity). */
    val AvatarPillFill = Color(0x66000000)

    /** Border colour used around glass pills. */
    val AvatarPillBorder = Color(0xFF7C8AD9)

    /** Alpha for [AvatarPillBorder]. */
    const val AvatarPillBorderAlpha = 0.65f

    /** Glow colour for pills. */
    val AvatarPillGlow = Color(0xFF8B5CF6)

    /** Solid pill background used when the pill is the active selection. */
    val AvatarTabSelectedFill = Color.White

    /** Foreground text colour used on [AvatarTabSelectedFill]. */
    val AvatarTabSelectedText = Color(0xFF0B1B3B)

    /** Live-status indicator dot — connected. */
    val AvatarLiveDotConnected = Color(0xFF34C759)

    /** Live-status indicator dot — disconnected/error. */
    val AvatarLiveDotOffline = Color(0xFFFF3B30)

    /** User chat bubble background (white, ~92% opacity). */
    val AvatarChatUserBubble = Color(0xEBFFFFFF)

    /** User chat bubble text colour (~87% black). */
    val AvatarChatUserText = Color(0xDE000000)

    /** Agent chat bubble background (subtle white tint, ~12% opacity). */
    val AvatarChatAgentBubble = Color(0x1FFFFFFF)

    /** Input pill background (~45% black). */
    val AvatarInputFill = Color(0x73000000)

    /** Input pill border (dark grey). */
    val AvatarInputBorder = Color(0xFF3D3D3D)

    /** Captions pill active fill. */
    val AvatarCaptionsActive = Color(0xFFCB6CE6)

    /** Mic pill muted/in-error fill. */
    val AvatarMicMuted = Color(0xFFFF5252)

    /** Red end-call button background. */
    val AvatarEndCallFill = Color(0xFFCC0000)

    // ── Orb pulse-ring (microphone circle) tokens ────────────────────────────

    /** Gradient start colour for the orb pulse-ring (blue). */
    val AvatarOrbRingStart = Color(0xFF4FA3E3)

    /** Gradient end colour for the orb pulse-ring (orange). */
    val AvatarOrbRingEnd = Color(0xFFF5A623)

    // ── Avatar backdrop overlay tokens ───────────────────────────────────────

    /** Top-of-view scrim gradient stop (header area, ~45% black). */
    val AvatarScrimTop = Color(0x73000000)

    /** Mid-view bottom-scrim gradient stop (~30% black). */
    val AvatarScrimBottomMid = Color(0x4D000000)

    /** Bottom-of-view bottom-scrim gradient stop (~60% black). */
    val AvatarScrimBottomEnd = Color(0x99000000)

    // ── Panel & tooltip tokens ───────────────────────────────────────────────

    /** Default panel background. */
    val PanelBackground = Color(0xFF1A1A1A)

    /** Mic tooltip chip background (~80% black). */
    val TooltipBackground = Color(0xCC000000)

    /** Fraction by which each RGB channel is reduced when darkening a colour for the tooltip. */
    val TooltipDarkenFactor = 0.35f

    /** Default pulse colour used by the mic ripple. */
    val DefaultPulseColor = Color(0xFFB391F3)
}

/**
 * Parses a hex string (`#RRGGBB` or `#AARRGGBB`) into a Compose [Color].
 * Returns `null` on any parse failure.
 */
fun String.parseColor(): Color? {
    return try {
        val clean = trimStart('#')
        when (clean.length) {
            // Six digits carry no alpha, so full opacity is ORed in: "#336699" becomes 0xFF336699.
            6 -> Color(clean.toLong(16) or 0xFF000000)
            8 -> Color(clean.toLong(16))
            else -> null
        }
    } catch (e: Exception) {
        // Non-hex characters make toLong throw; that also maps to null.
        null
    }
}

/**
 * Returns a darkened variant of [hex] as a Compose [Color], where [factor] controls the darkening
 * amount (0.0 = no change, 1.0 = fully black). Returns `null` when [hex] cannot be parsed.
 */
fun darkenColor(hex: String?, factor: Float = EmbedColors.TooltipDarkenFactor): Color? {
    val base = hex?.parseColor() ?: return null
    // Alpha is kept; with factor 0.35 a 0.8 channel becomes 0.52.
    return Color(
        red = (base.red * (1f - factor)).coerceIn(0f, 1f),
        green = (base.green * (1f - factor)).coerceIn(0f, 1f),
        blue = (base.blue * (1f - factor)).coerceIn(0f, 1f),
        alpha = base.alpha,
    )
}

package ai.wellelor.embed.core.overlay

import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public fun resolveOverlayParentIndex(overlayCoversScreen: Boolean, dialogCount: Int): Int =
    when {
        // With the base at -1, zero or fewer dialogs gives -1. Otherwise the topmost dialog is
        // used, e.g. 3 dialogs give index 2.
        dialogCount <= OVERLAY_PARENT_BASE + 1 -> OVERLAY_PARENT_BASE
        overlayCoversScreen -> OVERLAY_PARENT_BASE
        else -> dialogCount - 1
    }

/**
 * Whether the target window is covered by a higher window. A higher index draws above;
 * an index outside `0 until windowCount` counts as covered.
 */
@EmbedInternalApi
public fun isTargetCoveredByHigherWindow(targetWindowIndex: Int, windowCount: Int): Boolean =
    when {
        // This check runs first, so with zero windows even an out-of-range index is not covered.
        windowCount <= OVERLAY_PARENT_BASE + 1 -> false
        targetWindowIndex <= TARGET_WINDOW_BASE -> true
        targetWindowIndex >= windowCount -> true
        else -> targetWindowIndex < windowCount - 1
    }

public const val OVERLAY_PARENT_BASE = -1
public const val TARGET_WINDOW_BASE = -1

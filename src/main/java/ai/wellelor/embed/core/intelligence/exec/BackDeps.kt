package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.runtime.CancelSignal

/**
 * The side-effect seams the BACK verb needs, plus the [signal] that can
 * cancel it. Every seam is optional.
 */
class BackDeps(
    val restoreTab: (suspend () -> TabRestoreOutcome)? = null,
    val onBack: (suspend () -> Boolean)? = null,
    val navGoBack: (() -> Boolean)? = null,
    val systemBack: (() -> Boolean)? = null,
    val signal: CancelSignal = CancelSignal.NONE,
)

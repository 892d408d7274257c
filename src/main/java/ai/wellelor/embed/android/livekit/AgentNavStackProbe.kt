package ai.wellelor.embed.android.livekit

import ai.wellelor.embed.android.intelligence.NavStackProbeRegistry
import ai.wellelor.embed.core.intelligence.exec.NavStackProbe

/**
 * [NavStackProbe] backed by [NavStackProbeRegistry]. While no probe is registered,
 * back navigation is assumed to be allowed.
 */
internal class AgentNavStackProbe : NavStackProbe {
    /**
     * With no registered probe this returns true, so back navigation is never blocked.
     */
    override fun canPop(): Boolean = NavStackProbeRegistry.current()?.canPop() ?: true
}

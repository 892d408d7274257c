package ai.wellelor.embed.core.intelligence.capture

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Reports whether the current surface is flagged secure.
 */
fun interface SecureSurfaceProbe {
    /**
     * A fun interface, so a lambda can implement it, as AlwaysInsecureProbe does.
     */
    fun isSecure(): Boolean
}

/** Probe that never reports a secure surface. */
@EmbedInternalApi
val AlwaysInsecureProbe = SecureSurfaceProbe { false }

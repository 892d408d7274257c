/*
 * Three media modes, each carrying a lowercase wire string.
 */
package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public enum class MediaMode(public val wire: String) {
    CHAT("chat"),
    AUDIO("audio"),
    VIDEO("video");

    public companion object {
        /**
         * Trims raw and compares it to wire ignoring case, so " VIDEO " gives VIDEO. Null or
         * unknown text gives null, and unlike parseMediaMode there are no aliases.
         */
        public fun fromWire(raw: String?): MediaMode? =
            entries.firstOrNull { it.wire.equals(raw?.trim(), ignoreCase = true) }
    }
}

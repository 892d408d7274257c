package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** Why the avatar screen was closed; emitted on the `avatar_closed` analytics edge. */
@EmbedInternalApi
public enum class AvatarCloseSource(public val wire: String) {
    /**
     * The wire strings are emitted as analytics values, so renaming one changes reported data.
     */
    MINIMIZE("minimize"),

    COLLAPSE("collapse"),
}

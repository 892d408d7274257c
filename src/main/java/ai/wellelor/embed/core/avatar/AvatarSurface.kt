package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** The avatar screen's mounted shape. */
@EmbedInternalApi
public enum class AvatarSurface {
    /** Not mounted at all. */
    NONE,

    /**
     * Mounted but not covering the screen, so coversScreen is false.
     */
    COMPACT,

    FULL_PAGE,
    ;

    /** True only for [FULL_PAGE]. */
    val coversScreen: Boolean get() = this == FULL_PAGE
}

package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Which affordance opened the avatar screen. Its [wire] value is sent as the
 * `source` of the `avatar_mode` "opened" edge.
 */
@EmbedInternalApi
public enum class AvatarOpenSource(public val wire: String) {
    /** The floating action button. */
    FAB("fab"),

    /** The in-call avatar button. */
    IN_CALL_BUTTON("in_call_button"),

    /** A card's overlay button. */
    CARD_OVERLAY("card_overlay"),
}

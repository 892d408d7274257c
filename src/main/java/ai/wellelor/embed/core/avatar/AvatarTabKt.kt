@file:JvmName("AvatarTabKt")

package ai.wellelor.embed.core.avatar

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/** The caption pill shows on every tab except [AvatarTab.CHAT]. */
@EmbedInternalApi
public fun showsCaptionPill(tab: AvatarTab): Boolean = tab != AvatarTab.CHAT

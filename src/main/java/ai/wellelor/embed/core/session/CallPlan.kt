/*
 * Describes a resolved call: its trigger mode, avatar surface, video flag, owner of UI components
 * and optional avatar tab. Screen coverage is derived from the surface, and panel permission from
 * the owner.
 */
package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.avatar.AvatarSurface
import ai.wellelor.embed.core.avatar.AvatarTab
import ai.wellelor.embed.core.foundation.EmbedInternalApi

@EmbedInternalApi
public data class CallPlan(
    val agentTriggerMode: AgentTriggerMode,
    val avatarSurface: AvatarSurface,
    val videoOn: Boolean,
    val uiComponentOwner: UiComponentOwner,
    val avatarTab: AvatarTab?,
) {
    val overlayCoversScreen: Boolean get() = avatarSurface.coversScreen
    /**
     * Only WORKFLOW plans get WELLELOR_PANEL, so co-pilot plans never allow the panel.
     */
    val allowsPanel: Boolean get() = uiComponentOwner == UiComponentOwner.WELLELOR_PANEL
}

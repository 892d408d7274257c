package ai.wellelor.embed.core.session

import ai.wellelor.embed.core.foundation.EmbedInternalApi

/**
 * Who draws the call's UI components: the host app's own dialog (co-pilot) or the Wellelor panel
 * (workflow).
 */
@EmbedInternalApi
public enum class UiComponentOwner { CLIENT_DIALOG, WELLELOR_PANEL }

/*
 * Carries optional collapsed-view settings decoded with kotlinx.serialization, where each JSON key
 * matches its property name.
 */
package ai.wellelor.embed.core.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON that leaves out any key still decodes without error.
 */
@Serializable
data class CollapsedViewConfig(
    @SerialName("tooltipMessage")
    val tooltipMessage: String? = null,
    @SerialName("inactivityBehavior")
    val inactivityBehavior: String? = null,
    @SerialName("nudgeDelay")
    val nudgeDelay: Int? = null,
    @SerialName("collapsedTime")
    val collapsedTime: Int? = null,
    @SerialName("viewCloseDelay")
    val viewCloseDelay: Int? = null
)

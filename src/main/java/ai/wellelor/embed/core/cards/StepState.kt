/*
 * Enumerates four step states, each serialized by kotlinx.serialization under its lowercase
 * SerialName, such as "done" or "failed", rather than under the constant name.
 */
package ai.wellelor.embed.core.cards

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@EmbedInternalApi
@Serializable
public enum class StepState {
    @SerialName("done") DONE,
    @SerialName("current") CURRENT,
    @SerialName("upcoming") UPCOMING,
    @SerialName("failed") FAILED
}

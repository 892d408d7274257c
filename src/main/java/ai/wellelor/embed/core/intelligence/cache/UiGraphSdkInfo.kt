/*
 * Serializable SDK identity where name and version are written under snake_case JSON keys, while
 * platform keeps its property name as key.
 */
package ai.wellelor.embed.core.intelligence.cache

import ai.wellelor.embed.core.foundation.EmbedInternalApi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@EmbedInternalApi
data class UiGraphSdkInfo(
    @SerialName("sdk_name") val sdkName: String,
    @SerialName("sdk_version") val sdkVersion: String,
    val platform: String,
)

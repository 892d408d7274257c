package ai.wellelor.embed.core.api

import ai.wellelor.embed.core.foundation.DEFAULT_EMBED_URL

data class ApiConfig(
    val apiKey: String,
    val embedUrl: String = DEFAULT_EMBED_URL
) {
    /**
     * All trailing slashes are removed, so a path can be appended with exactly one "/".
     */
    val baseUrl: String
        get() = embedUrl.trimEnd('/')
}

/*
 * Holds an API key and embed URL, and exposes that URL without trailing slashes.
 */
package ai.wellelor.embed.core.api

data class ApiConfig(
    val apiKey: String,
    val embedUrl: String = "https://embed.sdk.example"
) {
    /**
     * trimEnd removes every trailing slash, so "x//" becomes "x".
     */
    val baseUrl: String
        get() = embedUrl.trimEnd('/')
}

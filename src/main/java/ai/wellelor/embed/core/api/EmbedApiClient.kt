/*
 * Wraps one Ktor HttpClient that talks to the embedded-agent backend under config.baseUrl, sending
 * the API key on every request. Each public suspend method builds one request, sends it and folds
 * the result into a value instead of throwing. Most calls return an ApiResponse, while the UI
 * graph upload returns a UiGraphResult. Response bodies and serializable request objects go
 * through the shared lenient Json instance installed for content negotiation. The client keeps no
 * per-call state, and close shuts down the underlying HttpClient.
 */
package ai.wellelor.embed.core.api

import ai.wellelor.embed.core.api.models.ApiResponse
import ai.wellelor.embed.core.api.models.DynamicPopupResponse
import ai.wellelor.embed.core.api.models.InitializeResponse
import ai.wellelor.embed.core.api.models.RouteCatalogResponse
import ai.wellelor.embed.core.api.models.TokenDetails
import ai.wellelor.embed.core.api.models.TokenRequest
import ai.wellelor.embed.core.api.models.UIActionRequest
import ai.wellelor.embed.core.api.models.UIActionResponse
import ai.wellelor.embed.core.foundation.REQUEST_TIMEOUT_MS
import ai.wellelor.embed.core.intelligence.cache.UiGraphResult
import ai.wellelor.embed.core.intelligence.cache.parseUiGraphAck
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLQueryComponent
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * HTTP client for the embedded-agent API.
 */
class EmbedApiClient(private val config: ApiConfig) {

    /**
     * Decoding is forgiving: unknown response fields are skipped and relaxed JSON syntax is
     * accepted. A null or unknown enum value for a non-nullable property that has a default falls
     * back to that default instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * Registering the same json instance means body<T>() and setBody with typed models both use
     * the settings above.
     */
    private val httpClient = HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
        install(Logging) {
            level = LogLevel.INFO
        }
        // Connect and socket-idle limits are fixed at 15 s, and the whole-request limit comes from
        // REQUEST_TIMEOUT_MS. A timeout throws, and each method's catch block turns it into a
        // failure result.
        install(HttpTimeout) {
            connectTimeoutMillis = 15000
            requestTimeoutMillis = REQUEST_TIMEOUT_MS
            socketTimeoutMillis = 15000
        }
    }

    /**
     * The same key goes out twice, once as a bearer token and once in the custom header, so both
     * header names carry one value.
     */
    private fun getAuthHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to "Bearer ${config.apiKey}",
            "X-Wellelor-Embedded-Key" to config.apiKey
        )
    }

    /**
     * Call during SDK initialization to register with the backend.
     */
    suspend fun registerOnInitialize(): ApiResponse<InitializeResponse> {
        // The catch below also covers decoding errors from body(), so a 200 with an unexpected
        // body shape comes back as success = false with the exception message.
        return try {
            val url = "${config.baseUrl}/embedded-agent/initialize"
            val response = httpClient.get(url) {
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
            }
            // Only an exact 200 counts as success. A 201 or 204 takes the else branch, giving an
            // error such as "HTTP 204: " followed by the full body text.
            if (response.status == HttpStatusCode.OK) {
                val data = response.body<InitializeResponse>()
                ApiResponse(success = true, data = data)
            } else {
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                ApiResponse(success = false, error = "HTTP $statusCode: $responseBody")
            }
        } catch (e: Exception) {
            // A null exception message is replaced by a fixed text, so error is never null on this
            // path.
            ApiResponse(success = false, error = e.message ?: "Network error during initialize")
        }
    }

    /**
     * POST a serialized UI graph to the ui-graph intake.
     *
     * Returns a typed [UiGraphResult] instead of throwing; 401/422 responses
     * become [UiGraphResult.Rejected] carrying the start of the response body.
     * Auth/content headers match [registerOnInitialize] and [getTokenDetails].
     */
    suspend fun postUiGraph(payload: String, appUserId: String): UiGraphResult {
        return try {
            val url = "${config.baseUrl}/embedded-agent/ui-graph"
            val response = httpClient.post(url) {
                // app_user_id is added through the URL builder, which encodes it, unlike the
                // hand-built query strings further down.
                url { parameters.append("app_user_id", appUserId) }
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
                contentType(ContentType.Application.Json)
                // The payload is already-serialized JSON and is sent as the body unchanged.
                setBody(payload)
            }
            val code = response.status.value
            // Status routing, for example: 200 with a parseable ack gives Ack, 422 gives Rejected
            // with body text, 403 gives Rejected("HTTP 403"), and 429 or 503 give Failed.
            when {
                code in 200..299 -> {
                    // Any 2xx whose body parseUiGraphAck returns null for becomes Failed rather
                    // than Ack.
                    val ack = parseUiGraphAck(response.bodyAsText())
                    if (ack != null) UiGraphResult.Ack(ack) else UiGraphResult.Failed("2xx without the expected ack body")
                }
                code == 401 || code == 422 -> {
                    // The body is cut to its first 200 characters so the rejection reason stays
                    // short.
                    val body = response.bodyAsText().take(200)
                    UiGraphResult.Rejected(code, body)
                }
                // 408 and 429 are left out of Rejected, so they join 5xx and other codes in
                // Failed.
                code in 400..499 && code != 408 && code != 429 -> UiGraphResult.Rejected(code, "HTTP $code")
                else -> UiGraphResult.Failed("HTTP $code")
            }
        } catch (e: Exception) {
            // Network errors, timeouts and body-read errors all end up here as Failed.
            UiGraphResult.Failed(e.message ?: "network")
        }
    }

    /**
     * Request metadata and tokens from the backend.
     */
    suspend fun getTokenDetails(appUserId: String, callType: String = "EMBEDDED"): ApiResponse<TokenDetails> {
        // callType defaults to "EMBEDDED". Both values go into a TokenRequest, which content
        // negotiation serializes as the JSON body.
        return try {
            val url = "${config.baseUrl}/embedded-agent/token"
            val response = httpClient.post(url) {
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
                contentType(ContentType.Application.Json)
                setBody(TokenRequest(app_user_id = appUserId, call_type = callType))
            }
            if (response.status == HttpStatusCode.OK) {
                val data = response.body<TokenDetails>()
                ApiResponse(success = true, data = data)
            } else {
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                ApiResponse(success = false, error = "HTTP $statusCode: $responseBody")
            }
        } catch (e: Exception) {
            ApiResponse(success = false, error = e.message ?: "Network error fetching token")
        }
    }

    /**
     * Update user state or any settings in backend where the user data gets saved.
     */
    suspend fun updateUserData(appUserId: String, payload: JsonObject): ApiResponse<Unit> {
        return try {
            // encodeFull = true percent-encodes reserved characters, so an id containing "&" or
            // "=" cannot break the query string built by hand below.
            val encodedUserId = appUserId.encodeURLQueryComponent(encodeFull = true)
            val url = "${config.baseUrl}/embedded-agent/user-context/update?app_user_id=$encodedUserId"
            val response = httpClient.put(url) {
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
            // The success body is never read, so data stays at its default. Callers only get the
            // success flag.
            if (response.status == HttpStatusCode.OK) {
                ApiResponse(success = true)
            } else {
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                ApiResponse(success = false, error = "HTTP $statusCode: $responseBody")
            }
        } catch (e: Exception) {
            ApiResponse(success = false, error = e.message ?: "Network error updating user data")
        }
    }

    /**
     * Fetch the dynamic popup message.
     */
    suspend fun getPopupDescription(appUserId: String): ApiResponse<String> {
        return try {
            val encodedUserId = appUserId.encodeURLQueryComponent(encodeFull = true)
            val url = "${config.baseUrl}/embedded-agent/dynamic-popup?app_user_id=$encodedUserId"
            val response = httpClient.get(url) {
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
            }
            if (response.status == HttpStatusCode.OK) {
                val data = response.body<DynamicPopupResponse>()
                // Only the message field of the decoded response is returned.
                ApiResponse(success = true, data = data.message)
            } else {
                // This failure error has the status code only. Unlike the other methods, the
                // response body is not included.
                ApiResponse(success = false, error = "HTTP ${response.status.value}")
            }
        } catch (e: Exception) {
            ApiResponse(success = false, error = e.message ?: "Network error fetching popup")
        }
    }

    /**
     * Fetch the route catalog for a user.
     */
    suspend fun fetchRouteCatalog(
        appUserId: String,
        catalogKind: String,
        flow: String? = null
    ): ApiResponse<List<RouteCatalogResponse>> {
        return try {
            val encodedUserId = appUserId.encodeURLQueryComponent(encodeFull = true)
            // The user id goes in as a path segment, using the same encoding as the query-string
            // cases.
            val url = "${config.baseUrl}/embedded-agent/route-catalog/$encodedUserId"
            val response = httpClient.get(url) {
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
                parameter("catalog_kind", catalogKind)
                // A null or blank flow leaves the parameter out entirely, so the backend never
                // sees an empty flow value.
                if (!flow.isNullOrBlank()) {
                    parameter("flow", flow)
                }
            }
            if (response.status == HttpStatusCode.OK) {
                // The body must be a JSON array. A single object fails decoding and is reported
                // through the catch block.
                val data = response.body<List<RouteCatalogResponse>>()
                ApiResponse(success = true, data = data)
            } else {
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                ApiResponse(success = false, error = "HTTP $statusCode: $responseBody")
            }
        } catch (e: Exception) {
            ApiResponse(success = false, error = e.message ?: "Network error fetching route catalog")
        }
    }

    /**
     * Resolve a UI action for a command on the given screen.
     */
    suspend fun resolveUIAction(
        appUserId: String,
        command: String,
        screen: String,
        nodesCompact: String
    ): ApiResponse<UIActionResponse> {
        return try {
            val url = "${config.baseUrl}/embedded-agent/ui-action"
            val response = httpClient.post(url) {
                headers { getAuthHeaders().forEach { (k, v) -> append(k, v) } }
                contentType(ContentType.Application.Json)
                // nodesCompact goes through as a plain string field inside the JSON request, not
                // as nested JSON.
                setBody(
                    UIActionRequest(
                        command = command,
                        screen = screen,
                        nodes_compact = nodesCompact,
                        app_user_id = appUserId
                    )
                )
            }
            if (response.status == HttpStatusCode.OK) {
                val data = response.body<UIActionResponse>()
                ApiResponse(success = true, data = data)
            } else {
                val statusCode = response.status.value
                val responseBody = response.bodyAsText()
                ApiResponse(success = false, error = "HTTP $statusCode: $responseBody")
            }
        } catch (e: Exception) {
            ApiResponse(success = false, error = e.message ?: "Network error resolving UI action")
        }
    }

    /**
     * Releases the HttpClient's engine and resources. Requests made through this instance after
     * close will not succeed.
     */
    fun close() {
        httpClient.close()
    }
}

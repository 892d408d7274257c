/*
 * Builds the JSON object for each event from the caller's values plus a fresh event id and
 * timestamp, the shared session id, SDK identity from PlatformUtils and the host version from
 * HostAppInfo. The session id is created once, when this file's top-level values are first
 * initialised, so every payload shares it, while event_id differs on every call.
 */
package ai.wellelor.embed.core.foundation

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

const val DEFAULT_EMBED_URL = "https://embed.example"
const val REQUEST_TIMEOUT_MS = 15_000L

/** One id for the whole app session, shared by every event built in it. */
private val SESSION_ID = generateUUID()

/**
 * Every key is always written; flow falls back to screen, so calling with only screen = "home"
 * yields context {screen: home, flow: home}, and a null eventName is written as an empty string.
 */
fun buildEventPayload(
    appUserId: String,
    type: String,
    screen: String = "default",
    flow: String = screen,
    eventName: String? = null,
    data: Map<String, String> = emptyMap(),
): JsonObject = buildJsonObject {
    put("event_id", generateUUID())
    put("type", type)
    put("app_user_id", appUserId)
    put("session_id", SESSION_ID)
    put("timestamp", currentTimestamp())
    put(
        "sdk",
        buildJsonObject {
            put("sdk_name", SDK_NAME)
            put("sdk_version", SDK_VERSION)
            put("platform", currentPlatform())
        },
    )
    // Reads the current value at build time, so a version set later appears only in later
    // payloads.
    put("app_version", HostAppInfo.appVersion)
    put(
        "context",
        buildJsonObject {
            put("screen", screen)
            put("flow", flow)
        },
    )
    put("event_name", eventName ?: "")
    put(
        "data",
        buildJsonObject {
            data.forEach { (k, v) -> put(k, v) }
        },
    )
}

package ai.wellelor.embed.core.intelligence.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the capabilities payload: top-level `platform`, `protocol`, `verbs`.
 * One entry per verb keyed by verb name; a supported verb carries its
 * `strategies` and `degraded` (each only when non-empty); an unsupported verb
 * is just `{ supported: false }`.
 */
public object CapabilitiesWire {

    /**
     * @param platform this on-device agent's platform, always sent.
     */
    public fun build(
        platform: String,
        verbs: List<VerbCapability>,
        protocol: Int = 1,
    ): JsonObject = buildJsonObject {
        put("platform", platform)
        put("protocol", protocol)
        put(
            "verbs",
            buildJsonObject {
                // When two entries share a verb name, the later one replaces the earlier.
                verbs.forEach { v ->
                    put(
                        v.verb,
                        buildJsonObject {
                            put("supported", v.supported)
                            // An unsupported verb drops its strategies and degraded lists even
                            // when they are non-empty.
                            if (v.supported) {
                                putIfNotEmpty("strategies", v.strategies)
                                putIfNotEmpty("degraded", v.degraded)
                            }
                        },
                    )
                }
            },
        )
    }
}

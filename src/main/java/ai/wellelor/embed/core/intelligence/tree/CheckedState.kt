/*
 * Three-valued checked state: toJson emits JSON booleans for TRUE and FALSE and the string "mixed"
 * for MIXED, and fromRaw reads those same raw values back.
 */
package ai.wellelor.embed.core.intelligence.tree

import ai.wellelor.embed.core.foundation.EmbedInternalApi
import kotlinx.serialization.json.JsonPrimitive

@EmbedInternalApi
public enum class CheckedState {
    TRUE,
    FALSE,
    MIXED,
    ;

    public fun toJson(): JsonPrimitive = when (this) {
        TRUE -> JsonPrimitive(true)
        FALSE -> JsonPrimitive(false)
        MIXED -> JsonPrimitive("mixed")
    }

    public companion object {
        public fun of(checked: Boolean): CheckedState = if (checked) TRUE else FALSE

        /**
         * Any other value, including null, yields null.
         */
        public fun fromRaw(value: Any?): CheckedState? = when (value) {
            true -> TRUE
            false -> FALSE
            "mixed" -> MIXED
            else -> null
        }
    }
}

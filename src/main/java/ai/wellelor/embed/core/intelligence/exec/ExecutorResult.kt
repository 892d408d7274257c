package ai.wellelor.embed.core.intelligence.exec

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The executor result wire shape: `{success, strategy, error?, value?}`.
 * Instances are built only through [ok] and [fail].
 *
 * [diagnostics] is a side-channel (see [ExecDiagnostics]) and is **not** part of [toWire].
 */
public class ExecutorResult private constructor(
    public val success: Boolean,
    public val strategy: ExecStrategy,
    public val error: ExecError?,
    public val diagnostics: ExecDiagnostics?,
    public val value: String?,
) {
    /** Serializable wire snapshot. */
    public fun toWire(): JsonObject = buildJsonObject {
        put("success", success)
        put("strategy", strategy.wire)
        // Keys are omitted rather than written as JSON null. Since fail never sets value, a
        // failure's wire object never carries value.
        if (error != null) put("error", error.wire)
        if (value != null) put("value", value)
    }

    /**
     * With the constructor private, these are the only builders. Success therefore always has a
     * null error, and failure always has a non-null error and a null value.
     */
    public companion object {
        /**
         * Success with the [strategy] that produced it, an optional [value] and optional [diagnostics].
         */
        public fun ok(
            strategy: ExecStrategy,
            value: String? = null,
            diagnostics: ExecDiagnostics? = null,
        ): ExecutorResult = ExecutorResult(true, strategy, null, diagnostics, value)

        /** Failure. [strategy] defaults to [ExecStrategy.NONE]. */
        public fun fail(
            error: ExecError,
            strategy: ExecStrategy = ExecStrategy.NONE,
            diagnostics: ExecDiagnostics? = null,
        ): ExecutorResult = ExecutorResult(false, strategy, error, diagnostics, null)
    }
}

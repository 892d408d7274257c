@file:JvmName("ExecContextKt")

package ai.wellelor.embed.core.intelligence.exec

/** `null` while not cancelled; else a `cancelled` failure result to return early. */
internal fun ExecContext.cancelled(): ExecutorResult? =
    if (signal.isCancelled) ExecutorResult.fail(ExecError.CANCELLED) else null

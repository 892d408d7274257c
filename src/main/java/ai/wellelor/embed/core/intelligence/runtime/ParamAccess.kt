package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.protocol.MissionCodec
import ai.wellelor.embed.core.intelligence.protocol.finiteNum
import ai.wellelor.embed.core.intelligence.protocol.str
import kotlinx.serialization.json.JsonObject

/**
 * Reading typed parameters out of a mission's opaque [JsonObject]. The wire carries parameters
 * untyped; each agent declares the types it accepts and accesses them through here rather than ad
 * hoc casts.
 */
public object ParamAccess {

    public fun stringParam(params: JsonObject, key: String): String? = params.str(key)

    /** A numeric parameter truncated to a Long; null when absent or non-finite. */
    public fun longParam(params: JsonObject, key: String): Long? = params.finiteNum(key)?.toLong()

    /** A floating-point parameter, as a Double; null when absent or non-finite. */
    public fun doubleParam(params: JsonObject, key: String): Double? = params.finiteNum(key)

    /** A [FindTarget] parameter parsed from a nested object; null when absent or empty. */
    public fun findTargetParam(params: JsonObject, key: String): FindTarget? {
        // A key that holds a non-object, such as a string or an array, yields null rather than
        // throwing.
        val obj = params[key] as? JsonObject ?: return null
        // A nested object that parses to FindTarget.EMPTY is treated the same as an absent key.
        return MissionCodec.parseFindTarget(obj).takeIf { it != FindTarget.EMPTY }
    }
}

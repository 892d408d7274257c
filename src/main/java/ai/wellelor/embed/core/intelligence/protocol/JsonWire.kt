/*
 * Reads fields from kotlinx JsonObject values leniently and writes optional values back only when
 * they are present. Readers return null or empty instead of throwing on wrong types, non-finite
 * numbers or empty strings. Writers skip nulls and empties, so an absent clause stays absent on
 * the wire.
 */
package ai.wellelor.embed.core.intelligence.protocol

import ai.wellelor.embed.core.intelligence.tree.Bounds
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * Lenient JSON extraction helpers: missing or malformed fields degrade to
 * "absent" rather than failing.
 */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }

/**
 * A quoted number such as "3" gives null, because string primitives are rejected before parsing.
 */
fun JsonObject.finiteNum(key: String): Double? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.takeIf { it.isFinite() }

fun JsonObject.strListOrNull(key: String): List<String>? {
    val arr = this[key] as? JsonArray ?: return null
    // Non-string and empty elements are dropped, so ["a", 1, ""] yields ["a"]. Only a missing or
    // non-array value yields null.
    return arr.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf { s -> s.isNotEmpty() } }
}

fun JsonObject.objOrEmpty(key: String): JsonObject =
    (this[key] as? JsonObject) ?: JsonObject(emptyMap())

/** Parses a `bounds` value (an array of four finite numbers). */
fun boundsFromJson(element: JsonElement?): Bounds? {
    val arr = element as? JsonArray ?: return null
    if (arr.size != 4) return null
    // The return inside this inline lambda exits boundsFromJson itself, so one bad element makes
    // the whole result null.
    val nums = arr.map { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull?.takeIf { d -> d.isFinite() } ?: return null }
    return Bounds(nums[0].toFloat(), nums[1].toFloat(), nums[2].toFloat(), nums[3].toFloat())
}

fun JsonObjectBuilder.putIfNotNull(key: String, value: Int?) {
    value?.let { put(key, it) }
}

fun JsonObjectBuilder.putIfNotEmpty(key: String, value: String?) {
    // An empty string is omitted just like null, matching str, which reads an empty string as
    // absent.
    if (!value.isNullOrEmpty()) put(key, value)
}

fun JsonObjectBuilder.putIfNotEmpty(key: String, values: List<String>?) {
    if (!values.isNullOrEmpty()) put(key, buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
}

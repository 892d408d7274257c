/*
 * Turns a mission JSON object into a MissionMessage: parseMission reads the id and goal, then maps
 * each object element of the steps array through parseMissionStep, which calls parseFindTarget on
 * that same step object for its target fields. If str yields null for mission_id, the whole
 * message is rejected with null. A missing or non-array steps field gives an empty step list.
 */
package ai.wellelor.embed.core.intelligence.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlin.math.floor

/** Parses a mission payload into the device mission model. */
object MissionCodec {

    fun parseMission(json: JsonObject): MissionMessage? {
        val id = json.str("mission_id") ?: return null
        // Elements of steps that are not objects are dropped, so the step list can be shorter than
        // the array.
        val steps = (json["steps"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?.map { parseMissionStep(it) } ?: emptyList()
        return MissionMessage(missionId = id, goal = json.str("goal"), steps = steps)
    }

    fun parseMissionStep(json: JsonObject): MissionStep =
        MissionStep(
            action = json.str("action") ?: "",
            target = parseFindTarget(json),
            params = json["params"] as? JsonObject ?: JsonObject(emptyMap()),
        )

    fun parseFindTarget(json: JsonObject): FindTarget {
        val rawNth = json.finiteNum("nth_match")
        // Only whole numbers that fit in an Int are accepted as a match index.
        val nth = rawNth?.takeIf { it == floor(it) && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt()
        return FindTarget(
            stableId = json.str("target_stable_id"),
            identifier = json.str("target_identifier"),
            text = json.str("target_text"),
            role = RoleSpec.of(json.str("target_role")),
            bounds = boundsFromJson(json["bounds"]),
            tokens = json.strListOrNull("target_tokens"),
            kind = KindSpec.of(json.str("kind")),
            insideStableId = json.str("inside_stable_id"),
            insideText = json.str("inside_text"),
            insideRole = RoleSpec.of(json.str("inside_role")),
            forbidText = json.str("forbid_text"),
            nthMatch = nth,
        )
    }
}

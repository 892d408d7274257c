/*
 * Stand-in for the embed backend (not the real service): a small HTTP server on localhost, written
 * from what core/api/EmbedApiClient sends and decodes. Tenants, their widget and action config,
 * popup text, manager route catalogs and the LiveKit URL and token secret come from
 * stubs/backend-settings.json; events, screens and route graphs are stored in memory per user.
 */
package ai.wellelor.embed.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class EmbedBackendStub(settingsFile: File = File("stubs/backend-settings.json")) {
    private val settings = Json.parseToJsonElement(settingsFile.readText()).jsonObject
    private val tenants = settings.getValue("tenants").jsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val initializeCalls = ConcurrentHashMap<String, Int>()

    /** "METHOD path" of every request received, oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Every user-context event body received, per app user id, oldest first. */
    val events = ConcurrentHashMap<String, MutableList<JsonObject>>()
    /** The latest stored screen cache file, per app user id and screen name. */
    val screens = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()
    /** Route graph nodes and edges ("from->to") stored per app user id. */
    val graphNodes = ConcurrentHashMap<String, MutableSet<String>>()
    val graphEdges = ConcurrentHashMap<String, MutableSet<String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): EmbedBackendStub = apply {
        server.createContext("/embedded-agent/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JsonPrimitive(e.toString()))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/embedded-agent/")
        requests += "${exchange.requestMethod} $path"
        val query = parseQuery(exchange.requestURI.rawQuery)
        val key = exchange.requestHeaders.getFirst("X-Wellelor-Embedded-Key")
        val tenant = key?.let { tenants[it]?.jsonObject }
            ?: return reply(exchange, 401, buildJsonObject { put("error", "unknown embedded key") })
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            exchange.requestMethod == "GET" && path == "initialize" -> initialize(exchange, key, tenant)
            exchange.requestMethod == "POST" && path == "token" -> token(exchange, key, Json.parseToJsonElement(body).jsonObject)
            exchange.requestMethod == "PUT" && path == "user-context/update" ->
                storeEvent(exchange, query["app_user_id"], Json.parseToJsonElement(body).jsonObject)
            exchange.requestMethod == "POST" && path == "ui-graph" ->
                storeUiGraph(exchange, query["app_user_id"], Json.parseToJsonElement(body).jsonObject)
            exchange.requestMethod == "GET" && path.startsWith("route-catalog/") ->
                routeCatalog(exchange, tenant, URLDecoder.decode(path.removePrefix("route-catalog/"), "UTF-8"), query)
            exchange.requestMethod == "GET" && path == "dynamic-popup" ->
                reply(exchange, 200, buildJsonObject { put("message", tenant["popup_message"] ?: JsonPrimitive(null as String?)) })
            else -> reply(exchange, 404, buildJsonObject { put("error", "no route for ${exchange.requestMethod} $path") })
        }
    }

    /** A tenant may be set to be unavailable (503) for its first N initialize calls. */
    private fun initialize(exchange: HttpExchange, key: String, tenant: JsonObject) {
        val call = initializeCalls.merge(key, 1, Int::plus)!!
        val failures = tenant["unavailable_first_calls"]?.jsonPrimitive?.intOrNull ?: 0
        if (call <= failures) return reply(exchange, 503, buildJsonObject { put("error", "service unavailable") })
        reply(exchange, 200, buildJsonObject {
            put("server_url", settings.getValue("livekit_url"))
            put("widget_config", tenant.getValue("widget_config"))
            tenant["action_config"]?.let { put("action_config", it) }
            put("config", buildJsonObject { put("tenant", tenant["name"] ?: JsonPrimitive(key)) })
        })
    }

    /** A LiveKit-style access token: an HS256 JWT granting the user one room of its own. */
    private fun token(exchange: HttpExchange, key: String, request: JsonObject) {
        val user = request["app_user_id"]?.jsonPrimitive?.contentOrNull
            ?: return reply(exchange, 422, buildJsonObject { put("error", "app_user_id is required") })
        val callType = request["call_type"]?.jsonPrimitive?.contentOrNull ?: "EMBEDDED"
        val now = System.currentTimeMillis() / 1000
        val exp = now + (settings["token_ttl_seconds"]?.jsonPrimitive?.intOrNull ?: 3600)
        val room = "embed-${callType.lowercase()}-$user"
        val claims = buildJsonObject {
            put("iss", key)
            put("sub", user)
            put("nbf", now)
            put("exp", exp)
            put("video", buildJsonObject {
                put("room", room); put("roomJoin", true); put("canPublish", true)
                put("canSubscribe", true); put("canPublishData", true)
            })
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(settings.getValue("token_secret").jsonPrimitive.content.toByteArray(), "HmacSHA256"))
        val jwt = unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
        reply(exchange, 200, buildJsonObject {
            put("token", jwt)
            put("expiresAt", exp * 1000)
            put("server_url", settings.getValue("livekit_url"))
            put("config", buildJsonObject { put("room", room) })
        })
    }

    private fun storeEvent(exchange: HttpExchange, user: String?, event: JsonObject) {
        if (user.isNullOrBlank()) return reply(exchange, 422, buildJsonObject { put("error", "app_user_id is required") })
        val stored = events.computeIfAbsent(user) { mutableListOf() }
        synchronized(stored) { stored += event }
        reply(exchange, 200, buildJsonObject { put("stored", synchronized(stored) { stored.size }) })
    }

    /** Stores each screen (replacing the previous one) and the route graph; the ack counts what was written. */
    private fun storeUiGraph(exchange: HttpExchange, user: String?, request: JsonObject) {
        if (user.isNullOrBlank()) return reply(exchange, 422, buildJsonObject { put("error", "app_user_id is required") })
        val userScreens = screens.computeIfAbsent(user) { ConcurrentHashMap() }
        val incoming = request["screens"]?.jsonArray.orEmpty().map { it.jsonObject }
        incoming.forEach { userScreens[it.getValue("screen").jsonPrimitive.content] = it }
        val graph = request["graph"] as? JsonObject
        val nodes = graphNodes.computeIfAbsent(user) { ConcurrentHashMap.newKeySet() }
        val edges = graphEdges.computeIfAbsent(user) { ConcurrentHashMap.newKeySet() }
        val nodesAdded = graph?.get("nodes")?.jsonArray.orEmpty()
            .count { nodes.add(it.jsonObject.getValue("screen").jsonPrimitive.content) }
        val edgesAdded = graph?.get("edges")?.jsonArray.orEmpty().count {
            val edge = it.jsonObject
            edges.add(edge.getValue("from").jsonPrimitive.content + "->" + edge.getValue("to").jsonPrimitive.content)
        }
        reply(exchange, 200, buildJsonObject {
            put("event_rows_written", incoming.size)
            put("flow_nodes_appended", nodesAdded)
            put("flow_edges_appended", edgesAdded)
        })
    }

    private fun routeCatalog(exchange: HttpExchange, tenant: JsonObject, user: String, query: Map<String, String>) {
        val managed = tenant["route_catalogs"]?.jsonArray.orEmpty().map {
            JsonObject(it.jsonObject + ("app_user_id" to JsonPrimitive(user)))
        }
        val kind = query["catalog_kind"]
        val flow = query["flow"]
        val rows = managed.filter { row ->
            (kind == null || row["catalog_kind"]?.jsonPrimitive?.contentOrNull == kind) &&
                (flow == null || row["flow"]?.jsonPrimitive?.contentOrNull == flow)
        }
        reply(exchange, 200, JsonArray(rows))
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/*
 * Records app navigation routes and the transitions between them in mutex-guarded, process-wide
 * sets, and reports the collected catalog as an analytics event. Each registration call adds
 * trimmed routes or "from->to" edge keys under the lock, then schedules a delayed publish on a
 * background scope. Publishing takes a snapshot, which locks the mutex again, so it runs only
 * after the registering call has released it. A reset clears everything and publishes the empty
 * catalog at once.
 */
package ai.wellelor.embed.android

import ai.wellelor.embed.core.api.models.RouteCatalogResponse
import ai.wellelor.embed.core.events.EventKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object EmbedRouteManager {
    /**
     * SupervisorJob keeps one failed publish from cancelling the scope, so later publishes can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    private const val publishDebounceMs = 450L

    private var currentRoute: String? = null
    /**
     * Insertion-ordered sets ignore repeats and keep first-seen order; edges are stored as
     * "src->dst" keys that edgeKeyToMap splits apart again.
     */
    private val discoveredRoutes: MutableSet<String> = linkedSetOf()
    private val discoveredEdges: MutableSet<String> = linkedSetOf()
    private var publishJob: Job? = null

    suspend fun registerDeclaredRoutes(routes: Iterable<String>) {
        mutex.withLock {
            routes.forEach { route ->
                val normalized = route.trim()
                if (normalized.isNotEmpty()) {
                    discoveredRoutes.add(normalized)
                }
            }
            schedulePublishLocked(source = "material_app.routes")
        }
    }

    suspend fun updateRoute(newRoute: String) {
        val normalized = newRoute.trim()
        if (normalized.isEmpty()) return

        mutex.withLock {
            val previous = currentRoute
            currentRoute = normalized
            discoveredRoutes.add(normalized)
            // No edge is recorded for the first route or when the same route is reported twice;
            // home then settings records "home->settings".
            if (!previous.isNullOrBlank() && previous != normalized) {
                discoveredEdges.add("$previous->$normalized")
            }
            schedulePublishLocked(source = "sdk.discovery")
        }
    }

    suspend fun registerRouteTransition(from: String, to: String) {
        val src = from.trim()
        val dst = to.trim()
        if (src.isEmpty() || dst.isEmpty() || src == dst) return

        mutex.withLock {
            discoveredRoutes.add(src)
            discoveredRoutes.add(dst)
            discoveredEdges.add("$src->$dst")
            // The transition also moves the current route, so a later updateRoute links its edge
            // from dst.
            currentRoute = dst
            schedulePublishLocked(source = "sdk.discovery")
        }
    }

    suspend fun resetDiscoveredRoutes(source: String = "session.reset.startup") {
        mutex.withLock {
            discoveredRoutes.clear()
            discoveredEdges.clear()
            currentRoute = null
            publishJob?.cancel()
            publishJob = null
        }
        // Runs after withLock returns because publishCatalog locks the mutex through snapshot, and
        // Mutex is not reentrant.
        publishCatalog(source = source)
    }

    suspend fun snapshot(): EmbedRouteCatalogSnapshot = mutex.withLock {
        EmbedRouteCatalogSnapshot(
            routes = discoveredRoutes.toList(),
            routeEdges = discoveredEdges.mapNotNull { edge ->
                edgeKeyToMap(edge)
            }
        )
    }

    suspend fun fetchManagerIncludedRoutes(
        appUserId: String,
        flow: String?
    ): List<String> {
        // With no API client or a failed response the result is an empty list rather than an
        // error.
        val apiClient = EmbedSDK.apiClientOrNull() ?: return emptyList()
        val response = apiClient.fetchRouteCatalog(appUserId, "manual", flow)
        if (!response.success) return emptyList()
        return flattenManualRoutes(response.data.orEmpty())
    }

    // Debounces publishing: each call replaces the pending publish job.
    private fun schedulePublishLocked(source: String) {
        publishJob?.cancel()
        publishJob = scope.launch {
            // Calls that arrive within 450 ms of each other produce one event, carrying the source
            // of the last call.
            delay(publishDebounceMs)
            publishCatalog(source = source)
        }
    }

    private suspend fun publishCatalog(source: String) {
        val snap = snapshot()
        EmbedSDK.event(
            EventKeys.ANALYTICS_DATA,
            mapOf(
                "event_name" to "app_routes_catalog",
                "routes" to snap.routes,
                "route_count" to snap.routes.size,
                "source" to source,
                "route_edges" to snap.routeEdges
            )
        )
    }

    private fun flattenManualRoutes(
        rows: List<RouteCatalogResponse>
    ): List<String> {
        val result = linkedSetOf<String>()
        rows.forEach { row ->
            if (row.catalog.source == "material_app.routes") return@forEach
            row.catalog.routes
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { route -> result.add(route) }
        }
        return result.toList()
    }

    private fun edgeKeyToMap(edge: String): Map<String, String>? {
        val sep = edge.indexOf("->")
        // Rejects keys with no arrow or an empty source (sep <= 0) and keys with nothing after the
        // arrow; "home->settings" has sep 4 and length 14, so it passes.
        if (sep <= 0 || sep >= edge.length - 2) return null
        val source = edge.substring(0, sep)
        val target = edge.substring(sep + 2)
        if (source.isBlank() || target.isBlank() || source == target) return null
        return mapOf("source" to source, "target" to target)
    }
}

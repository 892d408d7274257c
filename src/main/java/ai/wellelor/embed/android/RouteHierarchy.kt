/*
 * Carries one navigation position as plain values: current screen, full path, routes per level,
 * parent route and optional parameters.
 */
package ai.wellelor.embed.android

data class RouteHierarchy(
    val currentScreen: String,
    val fullPath: String,
    val allRoutes: List<String>,
    val depth: Int,
    val routesByLevel: Map<Int, String>,
    val parentRoute: String?,
    val routeParams: Map<String, Any>?
)

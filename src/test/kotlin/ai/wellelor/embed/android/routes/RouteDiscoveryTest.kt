/*
 * Exercises the SDK's navigation hooks by passing a host NavController to EmbedProvider.attach.
 * Each navigation writes the destination's route to current_screen in storage. A debounced
 * app_routes_catalog event carrying the routes and their edges reaches the backend stub.
 * NavStackProbeRegistry.goBack pops the host stack, and EmbedRouteManager reads manager routes
 * from the stub's catalogs. A fresh stub is started before each test and stopped after it.
 */
package ai.wellelor.embed.android.routes

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.EmbedRouteManager
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.host.initializeSdk
import ai.wellelor.embed.android.host.sent
import ai.wellelor.embed.android.intelligence.NavStackProbeRegistry
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import androidx.activity.ComponentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NoOpNavigator
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteDiscoveryTest {

    private lateinit var backend: EmbedBackendStub

    @Before fun startBackend() { backend = EmbedBackendStub().start() }
    @After fun stopBackend() = backend.stop()

    /** A host nav controller over a graph of plain destinations. */
    private fun navController(activity: ComponentActivity, vararg routes: String) = NavController(activity).apply {
        // NoOpNavigator is registered before the graph is built because the destinations are
        // created over it; it navigates without showing anything.
        val screens = NoOpNavigator().also { navigatorProvider.addNavigator(it) }
        graph = NavGraph(navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            routes.forEach { r -> addDestination(NavDestination(screens).apply { route = r }) }
            // The first route given becomes the start destination, so the stack begins at
            // routes[0].
            setStartDestination(routes.first())
        }
    }

    @Test
    fun `destinations name the screen, publish the route catalog, and back pops the nav stack`() {
        pauseFrames()
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = host.get()
        initializeSdk(backend)
        // The stored id matches the appUserId given to attach below.
        EmbedSDK.getStorageService()["app_user_id"] = "route-user"
        val nav = navController(activity, "home", "cart")
        EmbedProvider.attach(activity, appUserId = "route-user", navController = nav) {}
        // Time is advanced once so the attach's work runs before the first navigate.
        advance()

        nav.navigate("cart")
        assertEquals("cart", EmbedSDK.getStorageService().get("current_screen"))
        // The debounced catalog reaches the backend with the routes and the edge between them.
        waitFor("the app_routes_catalog event", timeoutMs = 30_000) {
            // Because the catalog is debounced, this waits up to 30 s. Routes and route_edges are
            // matched as text inside the data object, for example the home-to-cart edge rendered
            // as {source=home, target=cart}.
            backend.sent().any { e ->
                val data = e.getValue("data").jsonObject
                e.getValue("event_name").jsonPrimitive.content == "app_routes_catalog" &&
                    "{source=home, target=cart}" in data.getValue("route_edges").jsonPrimitive.content &&
                    data.getValue("routes").jsonPrimitive.content.let { "home" in it && "cart" in it }
            }
        }

        // The runtime's back pops the host's stack, and the destination names the screen again.
        assertTrue(NavStackProbeRegistry.goBack())
        // goBack reported true because the stack held cart above home, and one pop leaves home
        // current.
        assertEquals("home", nav.currentDestination?.route)
        assertEquals("home", EmbedSDK.getStorageService().get("current_screen"))

        // The manager's routes are read from the backend's manual catalogs.
        val checkout = runBlocking { EmbedRouteManager.fetchManagerIncludedRoutes("route-user", "checkout") }
        // fetchManagerIncludedRoutes is a suspend call run blocking. For route-user and manager
        // checkout, the stub's catalog yields these three routes in this order.
        assertEquals(listOf("cart", "shipping", "payment"), checkout)
        // The activity is torn down before the stub stops in @After.
        host.pause().stop().destroy()
    }
}

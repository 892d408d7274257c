/*
 * Checks EmbedSDK.initialize against an EmbedBackendStub that each test instance starts and @After
 * stops. A valid key sets the ready flow, isInitialized, the widget config and appVersion, while a
 * blank or unknown key leaves the SDK unready. initializeSdk blocks until onResult fires, so each
 * assertion reads the state that call left behind. The stub's request log shows which calls
 * reached the network.
 */
package ai.wellelor.embed.android.host

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.core.init.InitResult
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostInitializeTest {

    private val backend = EmbedBackendStub().start()

    @After fun stop() = backend.stop()

    @Test
    fun `a good key publishes the widget config, the ready flag and the app version from PackageInfo`() {
        val app = RuntimeEnvironment.getApplication()
        // appVersion is expected to come from the package's versionName, so it is set on
        // Robolectric's package info before initialize runs.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.1.4"

        assertTrue(initializeSdk(backend).success)
        assertTrue(EmbedSDK.isInitializedFlow.value)
        assertTrue(EmbedSDK.isInitialized())
        assertEquals("Ava", EmbedSDK.widgetConfig.value?.agentTextContent?.agentName)
        assertEquals("3.1.4", EmbedSDK.appVersion)

        // clearStorageCache is expected to drop the initialized state, so isInitialized reads
        // false afterwards.
        EmbedSDK.clearStorageCache()
        assertFalse(EmbedSDK.isInitialized())
    }

    @Test
    fun `a blank key and an unknown key end unready, the unknown one after a single request`() {
        assertTrue(initializeSdk(backend).success)
        // Clearing the log after a successful initialize means the later checks see only the
        // requests the failing keys make.
        backend.requests.clear()

        val blank = initializeSdk(backend, "  ")
        assertFalse(blank.success)
        assertFalse(EmbedSDK.isInitializedFlow.value)
        // A key of only spaces fails before any request is made, so the log stays empty.
        assertTrue(backend.requests.isEmpty())

        val unknown = initializeSdk(backend, "no-such-key")
        assertTrue(unknown.error!!.startsWith("HTTP 401"))
        assertFalse(EmbedSDK.isInitializedFlow.value)
        assertFalse(EmbedSDK.isInitialized())
        // The unknown key produces exactly one GET initialize and an HTTP 401 error, with no
        // retry.
        assertEquals(listOf("GET initialize"), backend.requests)

        // Of two initializes at once, the later one's result stands.
        var good: InitResult? = null
        var bad: InitResult? = null
        // Neither call waits for the other. waitFor holds until both callbacks have run, and the
        // flow then reflects the unknown key, which was started second.
        EmbedSDK.initialize(RuntimeEnvironment.getApplication(), "demo-embed-key", backend.url) { good = it }
        EmbedSDK.initialize(RuntimeEnvironment.getApplication(), "no-such-key", backend.url) { bad = it }
        waitFor("both results") { good != null && bad != null }
        assertFalse(EmbedSDK.isInitializedFlow.value)
    }
}

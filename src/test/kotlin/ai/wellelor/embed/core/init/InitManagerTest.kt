/*
 * Runs InitManager on Robolectric against one EmbedBackendStub, started before all tests in the
 * class and stopped after them. Before each test, the storage context is set, the cache is cleared
 * and the stub's request log is emptied. This way, stored config and counted requests come only
 * from that test.
 */
package ai.wellelor.embed.core.init

import ai.wellelor.embed.core.intelligence.config.actionConfigStore
import ai.wellelor.embed.core.intelligence.uiActionConfig
import ai.wellelor.embed.core.storage.StorageService
import ai.wellelor.embed.core.storage.initStorageContext
import ai.wellelor.embed.stubs.EmbedBackendStub
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitManagerTest {

    companion object {
        private lateinit var backend: EmbedBackendStub

        @BeforeClass @JvmStatic fun startBackend() { backend = EmbedBackendStub().start() }
        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    @Before
    fun setUp() {
        initStorageContext(RuntimeEnvironment.getApplication())
        StorageService().clearCache()
        // The stub's per-key initialize counter is not reset here. A key set to fail its first
        // calls therefore fails only the first time it is used in a run.
        backend.requests.clear()
    }

    @Test
    fun `a known key stores the widget config and applies the action config`() = runBlocking {
        val manager = InitManager(StorageService())
        // Each key must be a tenant in the stub's settings file, or every request gets a 401
        // reply.
        val result = manager.initialize("demo-embed-key", backend.url)
        assertTrue(result.success)
        assertTrue(manager.isInitialized)
        assertEquals("Ava", manager.widgetConfig?.agentTextContent?.agentName)
        // A new manager (a process restart) reads the config back from storage.
        assertEquals("Talk to Ava", InitManager(StorageService()).widgetConfig?.agentTextContent?.buttonText)
        assertEquals(2500.0, actionConfigStore.config.value.effects.highlight.defaultDurationMs, 0.0)
        // The "native" block is merged onto the UI-action defaults: given fields win, the rest stay.
        val ui = uiActionConfig.get()
        assertEquals(500L, ui.highlight.entryDurationMs)
        assertEquals("#6A5AE0", ui.highlight.borderColor)
        assertEquals(450L, ui.highlight.exitDurationMs)
        assertEquals(200, ui.serializer.maxNodes)
        assertEquals(60, ui.serializer.maxTextLength)
    }

    @Test
    fun `a server error is retried until it succeeds`() = runBlocking {
        val manager = InitManager(StorageService())
        val result = manager.initialize("flaky-embed-key", backend.url)
        assertTrue(result.success)
        // The stub answers 503 to a tenant's first unavailable_first_calls initialize requests.
        // Three requests ending in success therefore mean the manager retried through two 503
        // replies.
        assertEquals(3, backend.requests.count { it == "GET initialize" })
        assertEquals("Flo", manager.widgetConfig?.agentTextContent?.agentName)
    }
}

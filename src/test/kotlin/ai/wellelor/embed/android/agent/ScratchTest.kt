package ai.wellelor.embed.android.agent

import ai.wellelor.embed.advance
import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.android.intelligence.HighlightManager
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.content.Intent
import org.junit.Test
import kotlinx.coroutines.launch
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun scratch() {
        pauseFrames()
        val backend = EmbedBackendStub().start()
        val c = Robolectric.buildActivity(ExampleActivity::class.java, Intent().putExtra(ExampleActivity.EXTRA_EMBED_URL, backend.url)).setup()
        waitFor("init") { EmbedSDK.isInitialized() }
        advance(300)
        val service = ai.wellelor.embed.android.livekit.LiveKitService.getInstance(c.get())
        val pulses = mutableListOf<String>()
        val job = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch { service.missionPulse.collect { pulses += it } }
        service.decodeDataChannelMessage(mission("p1", """{"action":"tap","target_text":"Tapped 0 times"}""").toByteArray())
        repeat(20) { advance(100); println("ACT ${service.missionActivity.value} $pulses") }
        service.decodeDataChannelMessage("""{"type":"highlight","target_text":"Send me the newsletter","duration_ms":1000}""".toByteArray())
        repeat(20) { advance(100); println("ACT ${service.missionActivity.value} $pulses HL ${HighlightManager.state.value?.seq}") }
        service.decodeDataChannelMessage(mission("p2", """{"action":"highlight","target_text":"Send me the newsletter"}""").toByteArray())
        repeat(20) { advance(100); println("ACT ${service.missionActivity.value} $pulses HL ${HighlightManager.state.value?.seq}") }
        job.cancel()
        c.destroy(); backend.stop()
    }
}

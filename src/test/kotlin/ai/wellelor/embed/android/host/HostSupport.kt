package ai.wellelor.embed.android.host

import ai.wellelor.embed.android.EmbedSDK
import ai.wellelor.embed.core.init.InitResult
import ai.wellelor.embed.example.ExampleActivity
import ai.wellelor.embed.pauseFrames
import ai.wellelor.embed.stubs.EmbedBackendStub
import ai.wellelor.embed.waitFor
import android.content.Intent
import android.view.View
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Runs EmbedSDK.initialize as a host does, against [backend], and returns what onResult received. */
fun initializeSdk(backend: EmbedBackendStub, key: String = "demo-embed-key"): InitResult {
    var result: InitResult? = null
    EmbedSDK.initialize(RuntimeEnvironment.getApplication(), key, backend.url) { result = it }
    waitFor("initialize") { result != null }
    return result!!
}

/** Starts the example host app against [backend] and waits until the SDK is initialized. */
fun launchExample(backend: EmbedBackendStub): ActivityController<ExampleActivity> {
    pauseFrames()
    val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        .putExtra(ExampleActivity.EXTRA_EMBED_URL, backend.url)
    return Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        .also { waitFor("initialize") { EmbedSDK.isInitializedFlow.value } }
}

/** The example's view tagged [tag]. */
fun <T : View> ExampleActivity.tagged(tag: String): T = window.decorView.findViewWithTag<T>(tag)!!

/**
 * Every user-context event the stand-in received, whichever app user id it came for: widgets left
 * by other tests may store their own id.
 */
fun EmbedBackendStub.sent(): List<JsonObject> = events.values.flatMap { synchronized(it) { it.toList() } }

fun EmbedBackendStub.eventNames(): List<String> = sent().map { it["event_name"]!!.jsonPrimitive.content }

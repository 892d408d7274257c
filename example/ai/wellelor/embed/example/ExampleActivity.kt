package ai.wellelor.embed.example

import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.EmbedSDK
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * A small host app: its own screen (a title, a button that counts its taps, a text field, a
 * checkbox and a list), the SDK initialized against the backend named by [EXTRA_EMBED_URL], and
 * the widget attached as an overlay.
 */
class ExampleActivity : ComponentActivity() {

    private var taps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(this@ExampleActivity).apply { text = "Demo Shop"; textSize = 24f })
            addView(Button(this@ExampleActivity).apply {
                id = R_ID_COUNT_BUTTON
                text = "Tapped 0 times"
                setOnClickListener { taps++; text = "Tapped $taps times" }
            })
            addView(EditText(this@ExampleActivity).apply { id = R_ID_NAME_FIELD; hint = "Your name" })
            addView(CheckBox(this@ExampleActivity).apply { id = R_ID_NEWSLETTER; text = "Send me the newsletter" })
            addView(ListView(this@ExampleActivity).apply {
                id = R_ID_PRODUCTS
                adapter = ArrayAdapter(this@ExampleActivity, android.R.layout.simple_list_item_1,
                    (1..40).map { "Product $it" })
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        title = "Demo Shop"
        setContentView(screen, android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        EmbedSDK.initialize(this, API_KEY, intent.getStringExtra(EXTRA_EMBED_URL))
        EmbedProvider.attachOverlay(this, appUserId = "example-user", currentScreen = "Home")
    }

    companion object {
        const val EXTRA_EMBED_URL = "embed_url"
        const val API_KEY = "demo-embed-key"
        const val R_ID_COUNT_BUTTON = 0x7f0a0001
        const val R_ID_NAME_FIELD = 0x7f0a0002
        const val R_ID_NEWSLETTER = 0x7f0a0003
        const val R_ID_PRODUCTS = 0x7f0a0004
    }
}

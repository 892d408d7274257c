package ai.wellelor.embed.example

import ai.wellelor.embed.android.EmbedProvider
import ai.wellelor.embed.android.EmbedSDK
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * A small host app: its own screen (a title, a button that counts its taps, a text field, a
 * checkbox and a list of products), the SDK initialized against the backend named by
 * [EXTRA_EMBED_URL], and the widget attached as an overlay.
 */
class ExampleActivity : ComponentActivity() {

    private var taps = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views get ids that are not resource ids; the tracker and the snapshots name them by
        // their tags, as a View host names its elements.
        val screen = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(this@ExampleActivity).apply { text = "Demo Shop"; textSize = 24f })
            addView(Button(this@ExampleActivity).apply {
                id = View.generateViewId(); tag = "count_button"
                text = "Tapped 0 times"
                setOnClickListener { taps++; text = "Tapped $taps times" }
            })
            addView(EditText(this@ExampleActivity).apply { id = View.generateViewId(); tag = "name_field"; hint = "Your name" })
            addView(CheckBox(this@ExampleActivity).apply {
                id = View.generateViewId(); tag = "newsletter_checkbox"; text = "Send me the newsletter"
            })
            addView(ScrollView(this@ExampleActivity).apply {
                id = View.generateViewId(); tag = "products"
                addView(LinearLayout(this@ExampleActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    (1..40).forEach { n ->
                        addView(TextView(this@ExampleActivity).apply {
                            text = "Product $n"; textSize = 18f; setPadding(0, 24, 0, 24); isClickable = true
                        })
                    }
                })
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
    }
}

package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.api.models.WidgetConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.SubcomposeAsyncImage
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

/**
 * Renders a Lottie animation (`avatarUrl`) or a remote image avatar (`avatarImage`).
 */
@Composable
fun AvatarContent(config: WidgetConfig?) {
    // A null config or avatar leaves both URLs empty, which ends in the default Lottie fallback.
    val avatarType = config?.agentAvatar?.avatarType
    val url        = config?.agentAvatar?.avatarUrl ?: ""
    val imgUrl     = config?.agentAvatar?.avatarImage ?: ""

    // Type matching is exact and case-sensitive. Any other type, or a matching type with a blank
    // URL, falls to the else branch.
    when {
        // If type is lottie and a URL is configured, play it
        avatarType == "lottie" && url.isNotBlank() -> {
            EmbedLog.provider("rendering Lottie url=${url}")
            LottieAvatar(url)
        }

        // If type is image, and you have a URL, draw it
        avatarType == "image" && imgUrl.isNotBlank() -> {
            EmbedLog.provider("avatarType=image avatarImage=$imgUrl")
            val ctx = LocalContext.current
            // The loading and error slots are empty, so nothing is drawn while loading or after a
            // failure. A failure is only logged, by exception class name.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(ctx)
                    .data(imgUrl)
                    .crossfade(true)
                    .listener(
                        onSuccess = { _, _: SuccessResult ->
                            EmbedLog.providerW("image loaded OK: $imgUrl")
                        },
                        onError   = { _, err: ErrorResult ->
                            EmbedLog.providerW("avatar image failed: ${err.throwable?.let { it::class.simpleName }}")
                        }
                    )
                    .build(),
                contentDescription = "Agent avatar",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Color.Transparent),
                loading = { },
                error = { },
                contentScale = ContentScale.Crop
            )
        }

        // FALLBACK: play the configured Lottie URL, or the default remote animation when it is blank
        else -> {
            // The image type with a blank image URL still plays avatarUrl here if it is set.
            LottieAvatar(url.ifBlank { "https://avatars.example/Avatars/amplify.json" })
        }
    }
}

// ── Private helper ─────────────────────────────────────────────────────────────

@Composable
private fun LottieAvatar(url: String) {
    // The composition is null until the download completes, so nothing is drawn before then.
    val composition by rememberLottieComposition(LottieCompositionSpec.Url(url))
    LottieAnimation(
        composition = composition,
        modifier = Modifier.fillMaxSize(),
        iterations = LottieConstants.IterateForever
    )
}

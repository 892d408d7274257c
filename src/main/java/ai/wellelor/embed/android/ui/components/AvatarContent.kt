package ai.wellelor.embed.android.ui.components

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.android.ui.theme.EmbedColors
import ai.wellelor.embed.android.ui.theme.EmbedStrings
import ai.wellelor.embed.core.api.models.WidgetConfig
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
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
    // Shown while the avatar art loads or when it cannot be loaded.
    val agentWord  = (config?.agentTextContent?.agentName ?: EmbedStrings.DefaultAgentName)
        .trim().substringBefore(' ')

    // Type matching is exact and case-sensitive. Any other type, or a matching type with a blank
    // URL, falls to the else branch.
    when {
        // If type is lottie and a URL is configured, play it
        avatarType == "lottie" && url.isNotBlank() -> {
            EmbedLog.provider("rendering Lottie url=${url}")
            LottieAvatar(url, agentWord)
        }

        // If type is image, and you have a URL, draw it
        avatarType == "image" && imgUrl.isNotBlank() -> {
            EmbedLog.provider("avatarType=image avatarImage=$imgUrl")
            val ctx = LocalContext.current
            // The placeholder fills the loading and error slots. A failure is logged by exception
            // class name.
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
                loading = { AvatarPlaceholder(agentWord) },
                error = { AvatarPlaceholder(agentWord) },
                contentScale = ContentScale.Crop
            )
        }

        // FALLBACK: play the configured Lottie URL, or the default remote animation when it is blank
        else -> {
            // The image type with a blank image URL still plays avatarUrl here if it is set.
            LottieAvatar(url.ifBlank { "https://avatars.example/Avatars/amplify.json" }, agentWord)
        }
    }
}

// ── Private helper ─────────────────────────────────────────────────────────────

@Composable
private fun LottieAvatar(url: String, agentWord: String) {
    // The composition is null until the download completes (and after a failed one); the
    // placeholder shows until then.
    val composition by rememberLottieComposition(LottieCompositionSpec.Url(url))
    if (composition == null) {
        AvatarPlaceholder(agentWord)
        return
    }
    LottieAnimation(
        composition = composition,
        modifier = Modifier.fillMaxSize(),
        iterations = LottieConstants.IterateForever
    )
}

/** A solid disc with the agent's first name, in place of avatar art that is not loaded. */
@Composable
private fun AvatarPlaceholder(agentWord: String) {
    Box(
        Modifier.fillMaxSize().clip(CircleShape).background(EmbedColors.AvatarPlaceholderFill),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            agentWord,
            color = EmbedColors.AvatarPlaceholderText,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}

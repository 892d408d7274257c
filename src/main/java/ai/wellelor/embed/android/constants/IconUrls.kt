/*
 * Remote asset URLs for the call controls, kept as constants so every caller shares the same
 * addresses.
 */
package ai.wellelor.embed.android.constants

object IconUrls {
    const val MIC_ON = "https://assets.example/Avatars/Mute+button.png"
    const val MIC_OFF = "https://assets.example/Avatars/unmute.png"
    const val END_CALL = "https://assets.example/Avatars/end+button.png"
    const val CLOSE = "https://assets.example/Avatars/close.png"
    const val START_CALL = "https://assets.example/Avatars/start_call.png"
    /**
     * This is the only JSON entry; all the others are PNG images.
     */
    const val AMPLIFY_ANIMATION = "https://assets.example/Avatars/amplify.json"
    
    /**
     * All icon image URLs (the animation is not included)
     */
    val ALL_ICONS = listOf(
        MIC_ON,
        MIC_OFF,
        END_CALL,
        CLOSE,
        START_CALL
    )
}

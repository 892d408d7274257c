package ai.wellelor.embed.android.livekit

/**
 * Supplies the service's current video publications to the video
 * subscription controller.
 */
internal class VideoPublicationsProvider(
    private val service: LiveKitService,
) : () -> List<VideoPublicationHandle> {
    /**
     * The list is fetched from the service on each call and never cached here.
     */
    override fun invoke(): List<VideoPublicationHandle> = service.videoPublications()
}

package ai.wellelor.embed.android.logging

/**
 * Logging primitives for the Android embed SDK.
 *
 * Off: [enabled] is a constant `false`, so every method is a no-op.
 */
object EmbedLog {

    /** Tag for every embed log line. */
    const val TAG: String = "WellelorEmbed"

    /**
     * Constant false, and the methods below have empty bodies. Arguments, such as string
     * templates, are still built at each call site.
     */
    private inline val enabled: Boolean
        get() = false


    /** Compose UiTree lifecycle (transcode, refresh, action execute, root view). */
    fun uiTree(msg: String) {
    }

    /** UiTree warning line. */
    fun uiTreeW(msg: String) {
    }

    /** Provider lifecycle (setStateContext, syncOverride, ... pushState). */
    fun provider(msg: String) {
    }

    /** Provider warning line. */
    fun providerW(msg: String) {
    }

    /** LiveKit signaling / agent events / data channel sends. */
    fun liveKit(msg: String) {
    }

    /** LiveKit warning line. */
    fun liveKitW(msg: String) {
    }

    /** Compose serializer recursion / element counts / action extraction. */
    fun serializer(msg: String) {
    }

    /**
     * Summary of a UI tree payload — the node count and the serialized byte
     * length, never any node/property content.
     */
    fun treePayloadShape(nodeCount: Int, byteLength: Int) {
    }

    /**
     * Summary of an inbound frame — the frame type and byte length, never the
     * frame body.
     */
    fun inboundShape(type: String, byteLength: Int) {
    }

    /**
     * allowed does not read logPayloadContents, so setting the flag changes nothing here.
     */
    object Diagnostics {
        /** Opt-in flag for logging payload contents. Off by default. */
        @Volatile var logPayloadContents: Boolean = false

        private inline val allowed: Boolean
            get() = false

        fun nodesCompact(compact: String) {
            // Both methods return before touching their argument.
            if (!allowed) return
        }

        fun rawInbound(type: String, raw: String) {
            if (!allowed) return
        }
    }
}

package ai.wellelor.embed.android.controllers

import ai.wellelor.embed.android.logging.EmbedLog
import ai.wellelor.embed.core.avatar.AvatarCloseSource
import ai.wellelor.embed.core.avatar.AvatarOpenSource
import ai.wellelor.embed.core.avatar.AvatarTab
import ai.wellelor.embed.core.avatar.AvatarWire
import ai.wellelor.embed.core.avatar.PanelInbound
import ai.wellelor.embed.core.events.EmbedEvent
import ai.wellelor.embed.core.events.EventKeys
import ai.wellelor.embed.core.foundation.currentTimestamp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Avatar full-screen mode lifecycle. Owns the selected tab, the pending card,
 * and the "avatar mode opened" / "returned to host screen" announcements.
 */
internal object AvatarModeController {

    // ── Avatar full-screen mode ─────────────────────────────────────────────
    private val _isAvatarFullScreen = MutableStateFlow(false)
    val isAvatarFullScreen: StateFlow<Boolean> = _isAvatarFullScreen.asStateFlow()

    /**
     * True from the moment avatar mode CLOSES until its exit animation finishes,
     * so the avatar screen stays mounted during the exit transition. Cleared via
     * [onAvatarExitComplete].
     */
    private val _isAvatarExiting = MutableStateFlow(false)
    val isAvatarExiting: StateFlow<Boolean> = _isAvatarExiting.asStateFlow()

    /**
     * True while the avatar surface covers the screen — fully open OR mid-close.
     * It does NOT flip false until [onAvatarExitComplete] fires.
     */
    val avatarCoversScreen: StateFlow<Boolean> get() = _avatarCoversScreen
    private val _avatarCoversScreen = MutableStateFlow(false)

    /**
     * Must run after every write to either flag, or this derived value goes stale. On close,
     * full-screen=false and exiting=true keep it true; it turns false only once both are false.
     */
    private fun refreshCoversScreen() {
        _avatarCoversScreen.value = _isAvatarFullScreen.value || _isAvatarExiting.value
    }

    /** The avatar's exit animation finished — release the surface. */
    fun onAvatarExitComplete() { _isAvatarExiting.value = false; refreshCoversScreen() }

    // ── Selected tab ────────────────────────────────────────────────────────
    private val _selectedTab = MutableStateFlow(AvatarTab.default)
    val selectedTab: StateFlow<AvatarTab> = _selectedTab.asStateFlow()

    /**
     * True while a system-driven [selectTabForSystem] move is in effect. A user
     * selection clears it via [selectTab] (the user's choice wins); a subsequent
     * restore via [restoreTabAfterSystemMove] consumes it.
     */
    private var tabMovedBySystem = false

    /** User navigated to [tab]: pin it as their explicit choice. */
    fun selectTab(tab: AvatarTab) {
        // Cleared before the write so a later restoreTabAfterSystemMove cannot override the user's
        // pick.
        tabMovedBySystem = false
        _selectedTab.value = tab
    }

    /** SYSTEM moved to [tab]. No-op if [tab] is already selected. */
    fun selectTabForSystem(tab: AvatarTab) {
        // Returning early leaves tabMovedBySystem untouched, so a system move onto the tab already
        // showing arms no restore.
        if (_selectedTab.value == tab) return
        _selectedTab.value = tab
        tabMovedBySystem = true
    }

    /**
     * Restore [tab] — but ONLY when the tab was moved by the system (see
     * [selectTabForSystem]); a user-explicit choice is left untouched. Returns true
     * if the restore happened.
     */
    fun restoreTabAfterSystemMove(tab: AvatarTab): Boolean {
        // With no system move outstanding, the current tab is kept, including one the user picked
        // after the system move.
        if (!tabMovedBySystem) return false
        _selectedTab.value = tab
        tabMovedBySystem = false   // one-shot — consumed by this restore
        return true
    }

    // ── Pending card (replace-semantics, single slot) ───────────────────────
    /**
     * One received card paired with a monotonic delivery sequence. The sequence
     * (not the `panel_id`) is the identity that drives `panel_rendered`, so a
     * re-sent card — even with the same `panel_id` — still ACKs. A replay of THIS
     * delivery is deduped via [lastAckedDelivery].
     */
    data class CardDelivery(val seq: Long, val frame: PanelInbound.Card)

    private val _card = MutableStateFlow<CardDelivery?>(null)
    val card: StateFlow<CardDelivery?> = _card.asStateFlow()

    /** Monotonic sequence stamped onto each received card delivery. */
    private var cardDeliverySeq = 0L

    // ── Announcements & open lifecycle ─────────────────────────────────────
    /** Delivery seq we last sent `panel_rendered` for, or -1 if none yet. */
    private var lastAckedDelivery = -1L
    private var pendingAnnounce: AvatarOpenSource? = null
    private var pendingReturn = false

    /**
     * Set when the user closes the surface via [close]; cleared on every open and
     * by [forceClose].
     */
    private var userDismissed = false

    /**
     * Set by [closeForSystem] instead of [userDismissed]. It keeps the surface
     * RESUMABLE via [reopenAfterSystemClose]. Cleared on every open, by [close]
     * and by [forceClose].
     */
    private var systemClosed = false

    // ── Inbound panel frames ────────────────────────────────────────────────

    /**
     * Apply one received panel frame to the card slot. A Card replaces it (and is
     * dropped in co-pilot mode); a Close clears it. FullScreenPage is ignored
     * (log only). Malformed frames are logged and dropped. `null` is a no-op.
     */
    fun onPanel(inbound: PanelInbound?) {
        when (inbound) {
            null -> Unit
            is PanelInbound.Card -> {
                // Co-pilot renders NO panels.
                if (isCoPilot()) {
                    EmbedLog.providerW("panel card DROPPED — co-pilot renders no panels")
                    return
                }
                // A fresh card is a NEW delivery even when its `panel_id` repeats
                // — bump the sequence so it mounts and acks.
                cardDeliverySeq += 1
                _card.value = CardDelivery(cardDeliverySeq, inbound)
                // An inbound card surfaces the avatar surface; `open` is a no-op if
                // already full-screen.
                open(AvatarOpenSource.CARD_OVERLAY)
            }
            is PanelInbound.Close -> {
                // Logs only when a card was showing; the slot is cleared either way.
                if (_card.value != null) {
                    EmbedLog.provider("panel closed by agent")
                }
                // Let go of the slot so the closed panel can't be shown or acked again.
                _card.value = null
            }
            is PanelInbound.FullScreenPage -> {
                EmbedLog.provider("panel type=full_screen_page ignored (not implemented)")
            }
            is PanelInbound.Malformed -> EmbedLog.providerW("panel MALFORMED — dropped")
        }
    }

    /**
     * Send `panel_rendered` for [delivery] once its card has drawn. Each
     * *delivered* card has its own monotonic sequence, so: (a) a fresh card — even
     * a re-sent one with the same `panel_id` — is a new sequence and always acks;
     * (b) a replay of an already-acked delivery is deduped via [lastAckedDelivery].
     * Payload stays content-free (`panelId` only).
     */
    fun acknowledgeRendered(delivery: CardDelivery?, transport: (String) -> Unit) {
        // Null delivery = a close/absent slot racing the draw.
        delivery ?: return
        // With no frame, lastAckedDelivery is left as it was, so a later call for the same
        // delivery can still ack.
        val frame = AvatarWire.panelRendered(delivery.frame.panelId) ?: return
        // Example: with lastAckedDelivery=3, seq 3 or an older seq 2 is skipped; seq 4 sends and
        // records 4.
        if (delivery.seq <= lastAckedDelivery) return // replay of a delivered card → dedupe
        lastAckedDelivery = delivery.seq
        transport(frame.toString())
        EmbedLog.provider("panel_rendered ack sent")
    }

    /**
     * Reads the config at call time; CallModeController.release resets it to the default at
     * teardown.
     */
    private fun isCoPilot(): Boolean = CallModeController.config.value.isCoPilot

    // ── Open ────────────────────────────────────────────────────────────────

    /**
     * Open avatar full-screen mode. No-op (returns false) if already open. The
     * open is announced lazily via [announceOpened]. Co-pilot sends no
     * `avatar_mode_opened` event (visual only).
     * @return true only when the modal transitioned closed→open.
     */
    fun open(source: AvatarOpenSource): Boolean {
        // Already full-screen → nothing to do.
        if (_isAvatarFullScreen.value) return false
        // Land on the default tab.
        _selectedTab.value = AvatarTab.default
        _isAvatarFullScreen.value = true
        // Clearing exiting here keeps avatarCoversScreen true straight through a close that is
        // reopened mid-animation.
        _isAvatarExiting.value = false   // open cancels any in-flight close animation
        refreshCoversScreen()
        pendingReturn = false
        userDismissed = false       // cleared on every open — only a user close (below) sets it
        systemClosed = false        // any open clears the resumable system-close marker

        // Set before the co-pilot check, so in co-pilot announceOpened finds it and drops it.
        pendingAnnounce = source
        EmbedLog.provider("avatar mode OPENED source=${source.wire}")

        if (isCoPilot()) {
            EmbedLog.provider("co-pilot surface opened — no backend event (visual only)")
            return true
        }
        EmbedEvent.instance.eventOnScreen(
            EventKeys.CUSTOM_EVENT,
            "avatar_mode",
            mapOf(
                "event_name" to "avatar_mode_opened",
                "source" to source.wire
            )
        )
        return true
    }

    /**
     * Announce the avatar-mode OPENED signal, once the open is reflected in UI
     * state. No-op if there is nothing pending. Co-pilot does NOT announce it; the
     * pending announce is just dropped.
     */
    fun announceOpened(agentName: String?, transport: (String) -> Unit) {
        // Co-pilot is checked before the full-screen check, so co-pilot drops the announce even
        // while closed.
        val source = pendingAnnounce ?: return
        if (isCoPilot()) {
            pendingAnnounce = null
            EmbedLog.provider("avatar_mode opened NOT announced — co-pilot surface is visual only")
            return
        }
        // Not open yet: the announce stays pending for a later call. close and closeForSystem
        // clear it.
        if (!_isAvatarFullScreen.value) return
        val frame = AvatarWire.avatarModeOpened(source, currentTimestamp(), System.currentTimeMillis(), agentName)
        transport(frame.toString())
        // Cleared only after transport returns, so if transport throws, the announce stays
        // pending.
        pendingAnnounce = null
        EmbedLog.provider("avatar_mode opened ANNOUNCED source=${source.wire}")
    }

    /**
     * Announce the return to [hostScreen] after a close. No-op if no return is
     * pending. Co-pilot drops the pending return without announcing.
     */
    fun announceReturnToHost(hostScreen: String, transport: (String) -> Unit) {
        if (!pendingReturn) return
        if (isCoPilot()) {
            pendingReturn = false
            return
        }
        // A null frame leaves pendingReturn set, so a later call retries.
        val frame = AvatarWire.returnedToHostScreen(hostScreen, currentTimestamp()) ?: return
        transport(frame.toString())
        pendingReturn = false
        EmbedLog.provider("returned to host screen ANNOUNCED")
    }

    // ── Close ───────────────────────────────────────────────────────────────

    /**
     * Close avatar full-screen mode and mark a pending return-to-host-screen
     * announcement. Returns true if the modal was open and is now closed.
     */
    fun close(source: AvatarCloseSource): Boolean {
        if (!_isAvatarFullScreen.value) return false
        _isAvatarFullScreen.value = false
        _isAvatarExiting.value = true   // keep the avatar mounted while it slides away
        refreshCoversScreen()
        pendingReturn = true
        pendingAnnounce = null      // a close cancels any not-yet-sent open announce
        userDismissed = true        // explicit USER close
        systemClosed = false        // a user close is terminal, not resumable
        EmbedLog.provider("avatar mode CLOSED source=${source.wire}")
        return true
    }

    // Did the last close come from the user ([close])? Set by [close], cleared by
    // every [open] and by [forceClose].
    val wasDismissedByUser: Boolean get() = userDismissed

    /**
     * RESUMABLE close. Same structural teardown as [close], but leaves
     * [systemClosed] set so the surface can be re-shown (see
     * [reopenAfterSystemClose]). Returns true if the modal was open and is now
     * closed; a no-op on a second consecutive call.
     */
    fun closeForSystem(reason: String): Boolean {
        // userDismissed is left alone. Every open clears it, so it is already false whenever this
        // closes an open surface.
        if (!_isAvatarFullScreen.value) return false
        _isAvatarFullScreen.value = false
        _isAvatarExiting.value = true   // keep the avatar mounted while it slides away
        refreshCoversScreen()
        pendingReturn = true
        pendingAnnounce = null
        systemClosed = true         // RESUMABLE — any later open clears this
        EmbedLog.provider("avatar mode SYSTEM-CLOSED ($reason) — resumable")
        return true
    }

    /**
     * Re-open a surface that [closeForSystem] collapsed. A no-op (returns false)
     * when nothing is system-closed, the user dismissed it, or the surface is
     * already open. Returns true on the re-opened transition.
     */
    fun reopenAfterSystemClose(source: AvatarOpenSource): Boolean {
        // After a user close systemClosed is false, so this refuses. The userDismissed check is a
        // second guard.
        if (!systemClosed || userDismissed) return false
        return open(source)
    }

    /**
     * Forcibly close avatar mode and clear all pending lifecycle state, without
     * marking a return-to-host-screen announcement. Used on call teardown so the
     * surface and pending card of this call don't bleed into the next.
     * Idempotent: a plain flag reset if nothing was open.
     */
    fun forceClose() {
        // Sets exiting but not pendingReturn: onAvatarExitComplete is still needed to release the
        // surface, and no return is announced.
        if (_isAvatarFullScreen.value) {
            _isAvatarFullScreen.value = false
            _isAvatarExiting.value = true
            refreshCoversScreen()
            EmbedLog.provider("avatar mode FORCE-CLOSED (call teardown)")
        }
        pendingAnnounce = null
        pendingReturn = false
        userDismissed = false
        systemClosed = false
        tabMovedBySystem = false
        _card.value = null
        // Reset together with lastAckedDelivery. The next call's first card is seq 1 > -1 and
        // acks. Keeping an old lastAckedDelivery of 5 would silently drop seqs 1–5.
        cardDeliverySeq = 0L
        lastAckedDelivery = -1L
    }
}

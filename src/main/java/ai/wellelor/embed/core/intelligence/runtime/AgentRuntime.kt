/*
 * Runs agent missions (multi-step UI actions) on demand and serves baseline screen captures
 * through the same emit channel. start() builds a fresh chain for each session. In that chain,
 * MissionRunner hands each mission to MissionExecutor, the executor drives StepRetryLoop, and the
 * loop calls StepAttempt.run for each step. The runner and its coroutine scope are the shared
 * state: while they are null the runtime counts as stopped. run() and cancel() start the runtime
 * lazily, and stop() tears everything down and clears the navigation stack.
 */
package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.config.actionConfigStore
import ai.wellelor.embed.core.intelligence.exec.BackDeps
import ai.wellelor.embed.core.intelligence.exec.NavStack
import ai.wellelor.embed.core.intelligence.exec.ScrollAlign
import ai.wellelor.embed.core.intelligence.exec.SelectMatch
import ai.wellelor.embed.core.intelligence.exec.TabRestoreDeps
import ai.wellelor.embed.core.intelligence.exec.executeTap
import ai.wellelor.embed.core.intelligence.exec.restorePreviousTab
import ai.wellelor.embed.core.intelligence.explore.Explorer
import ai.wellelor.embed.core.intelligence.protocol.MissionMessage
import ai.wellelor.embed.core.intelligence.ui.highlightDefaultDurationMs
import ai.wellelor.embed.core.intelligence.uiActionConfig
import ai.wellelor.embed.core.intelligence.verify.Verifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Action Intelligence runtime: the [MissionSink] that wires the mission
 * runner, executor and step attempt, and serves on-demand baseline captures.
 */
internal class AgentRuntime(
    private val deps: AgentRuntimeDeps,
) : MissionSink {
    /**
     * Non-null only between a start() that passed the kill-switch check and the next stop();
     * isRunning, run, cancel and pushBaseline all branch on it.
     */
    private var runner: MissionRunner? = null
    /**
     * Owned by this runtime and cancelled in stop(), which ends every coroutine the runner
     * launched in it.
     */
    private var scope: CoroutineScope? = null

    /** Id of the latest highlight run; cancelling it also takes its box off the screen. */
    private var highlightId: String? = null

    /** In-session tab navigation stack. */
    val navStack: NavStack = NavStack()

    /** True while a runner is live. */
    val isRunning: Boolean get() = runner != null

    /** Start the runtime, replacing any live runner; refused while the kill-switch is off. */
    fun start() {
        // Returning here leaves runner null, so the lazy start in run() or cancel() fails the same
        // way and the mission is dropped rather than acked.
        if (!deps.isEnabled()) {
            EmbedLogger.warn(
                "Mission",
                "AgentRuntime.start() REFUSED — Action Intelligence kill-switch is off; missions will not be acked",
            )
            return
        }
        // Calling start() on a live runtime cancels its runs before rebuilding, so two runners
        // never coexist.
        if (isRunning) stop()
        // Also covers the first start, where stop() was not called.
        navStack.clear()
        val sessionScope = runnerScope(deps.runnerDispatcher)
        // Derived from the runner scope and runner dispatcher, and passed only to the retry loop.
        val orphanScope = orphanScopeOf(sessionScope, deps.runnerDispatcher)
        // This one Explorer instance is shared by the step attempt, the Verifier and the
        // tab-restore path within a session.
        val explorer = Explorer()
        // The config lambdas below read actionConfigStore or uiActionConfig on every call, so
        // highlight, select and scroll settings take effect without a restart.
        val attempt = StepAttempt(
            AttemptDeps(
                capture = { deps.capture(null) },
                explorer = explorer,
                verifier = Verifier(explorer),
                dispatcher = deps.dispatcher,
                generation = deps.generation,
                gestureInjector = deps.gestureInjector,
                back = BackDeps(
                    restoreTab = {
                        restorePreviousTab(
                            TabRestoreDeps(
                                navStack = navStack,
                                explorer = explorer,
                                capture = { deps.capture(null) },
                                tap = { ctx -> executeTap(ctx) },
                                dispatcher = deps.dispatcher,
                                generation = deps.generation,
                                probe = deps.navStackProbe,
                                gestureInjector = deps.gestureInjector,
                            ),
                        )
                    },
                    onBack = deps.onBack,
                    navGoBack = deps.navGoBack,
                    systemBack = deps.systemBack,
                ),
                highlightSink = deps.highlightSink,
                sleep = deps.sleep,
                settleForVerify = deps.settleForVerify,
                clock = deps.clock,
                now = deps.now,
                onTabActivated = navStack::onTabActivated,
                scrollerFor = deps.scrollerFor,
                crossScrollerFor = deps.crossScrollerFor,
                highlightMinVisible = {
                    actionConfigStore.current().effects.highlight.minVisible
                },
                highlightSafePad = {
                    actionConfigStore.current().effects.highlight.safePad
                },
                defaultHighlightDurationMs = { highlightDefaultDurationMs() },
                selectMatchStrategy = { SelectMatch.fromWire(uiActionConfig.get().actions.select.matchStrategy) },
                scrollAlignFor = ::configScrollAlignFor,
                scrollToFindFor = ::configScrollToFindFor,
            ),
            deps.config,
        )
        // The executor receives attempt::run as its per-step action, so every retry goes through
        // the same StepAttempt.
        val executor = MissionExecutor(
            config = deps.config,
            retryLoop = StepRetryLoop(deps.config, orphanScope, deps.watchdogDispatcher),
            runStep = attempt::run,
            now = deps.now,
            afterStep = deps.afterStep,
        )
        runner = MissionRunner(
            scope = sessionScope,
            config = deps.config,
            onMissionActive = deps.onMissionActive,
            onMissionDone = deps.onMissionDone,
            execute = executor::execute,
        )
        // The scope is stored only after the runner is built.
        scope = sessionScope
        EmbedLogger.info(
            "Mission",
            "AgentRuntime STARTED — runner live (retries=${deps.config.retriesPerStep} stepTimeoutMs=${deps.config.stepTimeoutMs} missionTimeoutMs=${deps.config.missionTimeoutMs})",
        )
    }

    /** Stop the runtime: cancel all runs, drop the scope, clear refcount. */
    fun stop() {
        if (runner != null) {
            EmbedLogger.info("Mission", "AgentRuntime STOPPING — cancelling all runs, clearing refcount")
        }
        // Runs are cancelled before their scope, and both fields are then nulled so isRunning
        // reports false.
        runner?.cancelAll()
        scope?.cancel()
        runner = null
        scope = null
        // Optional hook; it is skipped when the deps provide none.
        deps.clearActiveMissions?.invoke()
        navStack.clear()
    }

    // ── MissionSink ────────────────────────────────────────────────────────

    override fun run(mission: MissionMessage) {
        // The first mission starts the runtime on demand. A second null check catches the case
        // where the kill-switch refused the start.
        if (runner == null) {
            start()
        }
        if (runner == null) {
            EmbedLogger.warn("Mission", "id=${mission.missionId} DROPPED — runtime disabled (action_config.enabled=false)")
            return
        }
        // A mission is a highlight only when it has exactly one step whose action equals
        // "highlight" ignoring case. For example, a single step "Highlight" gives HIGHLIGHT, while
        // two highlight steps give MISSION.
        val kind = if (mission.steps.size == 1 && mission.steps[0].action.lowercase() == "highlight") {
            RunKind.HIGHLIGHT
        } else {
            RunKind.MISSION
        }
        if (kind == RunKind.HIGHLIGHT) highlightId = mission.missionId
        runner?.run(mission, deps.emit, kind)
    }

    /**
     * This mirrors run(): a cancel can start the runtime, which then has no run with that id to
     * cancel.
     */
    override fun cancel(missionId: String) {
        if (runner == null) {
            start()
        }
        if (runner == null) {
            EmbedLogger.warn("Mission", "cancel id=$missionId ignored — runtime disabled")
            return
        }
        runner?.cancel(missionId)
        if (missionId == highlightId) {
            deps.highlightSink?.hide()
            highlightId = null
        }
    }

    /**
     * One on-demand baseline capture labelled [screen], emitted as a wire
     * frame. Does nothing while the runtime is stopped.
     */
    suspend fun pushBaseline(screen: String? = null) {
        // A null capture result emits nothing.
        if (runner == null) return
        val snap = deps.capture(screen) ?: return
        deps.emit(snap.toWire())
    }
}

/*
 * Reads the current uiActionConfig on every call and turns it into per-verb scroll settings.
 * configScrollToFindFor ignores its verb and returns the global flag, while configScrollAlignFor
 * picks the alignment of the action that owns the verb.
 */

// uiActionConfig.actions.* 로 게이트·정렬을 유도한다.
/** scrollable 탐색 opt-in 여부 — verb 와 무관하게 전역 `actions.scroll_to_find` 값을 쓴다 */
fun configScrollToFindFor(verb: String): Boolean = uiActionConfig.get().actions.scrollToFind

/** verb 에 적용할 정렬 — 해당 액션 설정의 `scroll_alignment`, 그 외 verb 는 scroll_to 설정 */
fun configScrollAlignFor(verb: String): ScrollAlign {
    val actions = uiActionConfig.get().actions
    // "set_text" shares fill's alignment, and any unlisted verb, such as "scroll", falls back to
    // the scroll_to setting.
    val alignment = when (verb) {
        "fill" -> actions.fill.scrollAlignment
        "clear" -> actions.clear.scrollAlignment
        "tap", "click" -> actions.click.scrollAlignment
        "scroll_and_highlight" -> actions.scrollAndHighlight.scrollAlignment
        "navigate" -> actions.navigate.scrollAlignment
        "focus" -> actions.focus.scrollAlignment
        "set_text" -> actions.fill.scrollAlignment
        else -> actions.scrollTo.scrollAlignment
    }
    return ScrollAlign.fromWire(alignment)
}

package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.foundation.EmbedLogger
import ai.wellelor.embed.core.intelligence.exec.ExecContext
import ai.wellelor.embed.core.intelligence.exec.ExecError
import ai.wellelor.embed.core.intelligence.exec.ScrollAlign
import ai.wellelor.embed.core.intelligence.exec.ScrollDeps
import ai.wellelor.embed.core.intelligence.exec.ScrollOptions
import ai.wellelor.embed.core.intelligence.exec.SelectDeps
import ai.wellelor.embed.core.intelligence.exec.WaitDeps
import ai.wellelor.embed.core.intelligence.exec.WaitParams
import ai.wellelor.embed.core.intelligence.exec.bottomObstructionInset
import ai.wellelor.embed.core.intelligence.exec.executeBack
import ai.wellelor.embed.core.intelligence.exec.executeCheck
import ai.wellelor.embed.core.intelligence.exec.executeFindCandidates
import ai.wellelor.embed.core.intelligence.exec.executeInput
import ai.wellelor.embed.core.intelligence.exec.executeReadField
import ai.wellelor.embed.core.intelligence.exec.executeScroll
import ai.wellelor.embed.core.intelligence.exec.executeSelect
import ai.wellelor.embed.core.intelligence.exec.executeTap
import ai.wellelor.embed.core.intelligence.exec.executeWait
import ai.wellelor.embed.core.intelligence.explore.ScanConfig
import ai.wellelor.embed.core.intelligence.explore.nearestHighlightTarget
import ai.wellelor.embed.core.intelligence.protocol.FindTarget
import ai.wellelor.embed.core.intelligence.protocol.MissionMessage
import ai.wellelor.embed.core.intelligence.protocol.MissionStep
import ai.wellelor.embed.core.intelligence.protocol.MissionWire
import ai.wellelor.embed.core.intelligence.protocol.ResultWire
import ai.wellelor.embed.core.intelligence.protocol.StepPhase
import ai.wellelor.embed.core.intelligence.tree.CheckedState
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import ai.wellelor.embed.core.intelligence.verify.VerifyInput

import kotlinx.serialization.json.JsonObject

/**
 * One step = one attempt. Picks the executor for the step's action, emits the phase messages
 * (SEARCHING → DISAMBIGUATING on ambiguity → EXECUTING → VERIFYING), runs settle → verify, and
 * reports a typed [StepOutcome].
 *
 * Node-targeting actions capture → `find` the target (with a scroll-to-find recovery when it isn't
 * in the current tree). A tap/click on a tab records the tab activation for back-restore.
 * `scroll_to` / `scroll_and_highlight` have their own path. A failed initial capture fails node
 * tasks and scroll tasks, answers find_candidates with 0 candidates; a failed post-execute capture
 * skips verification (fail-open).
 */
class StepAttempt(
    private val deps: AttemptDeps,
    private val config: RunnerConfig = RunnerConfig(),
) {
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend fun run(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        // Actions match case-insensitively.
        val action = step.action.lowercase()

        // SEARCHING is emitted for every action, including back and wait, before dispatch.
        emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.SEARCHING))

        // action is already lowercased, so "Tap" and "TAP" reach the same branch.
        return when (action) {
            "back" -> runBack(mission, stepIndex, emit, signal)
            "wait" -> runWait(step, signal)
            "find_candidates" -> runFindCandidates(mission, stepIndex, step, emit)

            "scroll_to" -> runScroll(mission, stepIndex, step, action, emit, signal)
            "scroll_and_highlight" -> runScroll(mission, stepIndex, step, action, emit, signal)

            // Node-targeting actions: capture → find target → execute → verify.
            else -> runNodeTargeting(mission, stepIndex, step, action, emit, signal)
        }
    }

    /**
     * Platform back via [AttemptDeps.back], then settle (with the extra back settle time) → verify.
     */
    private suspend fun runBack(
        mission: MissionMessage,
        stepIndex: Int,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.EXECUTING))
        // The "before" tree is captured before the back press. If this capture or the later one is
        // null, verification is skipped and treated as passed.
        val before = deps.capture()
        signal.throwIfCancelled()
        val result = executeBack(deps.back)
        EmbedLogger.info(
            "Mission",
            "back executed success=${result.success} strategy=${result.strategy.wire}" +
                (result.error?.let { " error=${it.wire}" } ?: ""),
        )
        // Back adds its extra settle time to both the target settle and the ceiling. For example,
        // with post-execute 300 ms, ceiling 1500 ms and back extra 200 ms, it settles for 500 ms
        // with a ceiling of 1700 ms.
        deps.settleForVerify(
            config.postExecuteSettleMs + config.backExtraSettleMs,
            config.settleCeilingMs + config.backExtraSettleMs,
        )
        val after = deps.capture()
        val verified =
            before?.let { b -> after?.let { a -> deps.verifier.verify(VerifyInput("back", b, a)) } }
        emit(
            ResultWire.verificationResult(
                mission.missionId, stepIndex,
                success = result.success && (verified?.success ?: true),
                evidence = verified?.evidence ?: emptyList(), clock = deps.clock,
                failureReason = if (result.success) null else result.error?.wire,
                strategy = result.strategy.wire,
            ),
        )
        // The outcome depends only on executor success. The verifier result, and the fail-open
        // when either capture is null, affect only the emitted verification result.
        return if (result.success) StepOutcome.Succeeded else StepOutcome.Failed(
            FailureReason(result.error?.wire ?: "executor_failed"),
        )
    }

    /**
     * Delay, or wait until a target appears / disappears — no taps, so no settle/verify.
     */
    private suspend fun runWait(step: MissionStep, signal: CancelSignal): StepOutcome {
        // wait emits no EXECUTING or VERIFYING phase. SEARCHING from run is its only phase
        // message.
        val result =
            executeWait(
                WaitDeps(deps.explorer, deps.capture, deps.sleep, deps.now, signal = signal),
                WaitParams(
                    durationMs = ParamAccess.longParam(step.params, "duration_ms"),
                    untilAppears = ParamAccess.findTargetParam(step.params, "until_appears"),
                    untilDisappears = ParamAccess.findTargetParam(step.params, "until_disappears"),
                ),
            )
        // duration_ms is read again only for the log line. An absent param logs as "default".
        EmbedLogger.info(
            "Mission",
            "wait done success=${result.success} durationMs=${
                ParamAccess.longParam(
                    step.params,
                    "duration_ms",
                ) ?: "default"
            } " +
                "conditional=${
                    step.params.containsKey("until_appears") || step.params.containsKey("until_disappears")
                }" +
                (result.error?.let { " error=${it.wire}" } ?: ""),
        )
        return if (result.success) StepOutcome.Succeeded else StepOutcome.Failed(
            FailureReason(
                result.error?.wire ?: "executor_failed",
            ),
        )
    }

    /**
     * Read-only disambiguation. Never executes or scrolls — strictly the current tree. If the
     * capture itself fails, respond with 0 candidates rather than erroring.
     */
    private suspend fun runFindCandidates(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        emit: (JsonObject) -> Unit,
    ): StepOutcome {
        // A failed capture is still answered with Succeeded and an empty candidate list, so the
        // mission isn't stopped by a read-only query.
        val snap = deps.capture()
        if (snap == null) {
            EmbedLogger.warn("Mission", "find_candidates: capture failed → answering with 0 candidates")
            emit(
                ResultWire.findCandidatesResponse(
                    mission.missionId, stepIndex, emptyList(), deps.clock,
                ),
            )
            return StepOutcome.Succeeded
        }
        // Runs only against the current tree. No scroll is attempted, so off-screen matches are
        // not reported.
        val outcome = executeFindCandidates(snap, step.target, deps.explorer)
        EmbedLogger.info(
            "Mission",
            "find_candidates → ${outcome.candidates.size} candidate(s) ambiguous=${outcome.ambiguous} " +
                "on screen='${snap.screen}'",
        )
        emit(
            ResultWire.findCandidatesResponse(
                mission.missionId, stepIndex, outcome.candidates, deps.clock,
                ambiguous = outcome.ambiguous,
            ),
        )
        return StepOutcome.Succeeded
    }

    /**
     * The node-targeting tail of [run]: capture → `find` the target (NOT-FOUND is honest — never
     * redirected to a similar element) → optional disambiguation phase → execute → verify.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private suspend fun runNodeTargeting(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        action: String,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        val snap = deps.capture()
            ?: run {
                // Capture failure is reported through the find path, like a lookup miss.
                val failed = StepOutcome.ofFind(FailureReason("capture_failed"))
                EmbedLogger.warn("Mission", "resolve action='$action': capture FAILED — no snapshot to search")
                return failed
            }
        // currentSnap is replaced by the fresh post-scroll tree when scroll-to-find recovers the target.
        // Execution, the ExecContext and the verify "before" tree all use currentSnap, so the found node
        // and its tree always come from the same capture.
        var currentSnap: UiSnapshot = snap
        var found = deps.explorer.find(currentSnap, step.target)

        // Scroll-to-find recovery: the target isn't in the current tree, so scan for it before
        // failing the step.
        if (found == null && deps.scrollToFindFor(action)) {
            EmbedLogger.info(
                "Mission",
                "resolve action='$action': not in current tree on screen='${currentSnap.screen}' " +
                    "(searched ${currentSnap.nodes.size} node(s)) — scroll-to-find recovery",
            )
            val scanCfg = scanConfig()
            // The `align` param overrides the per-action default. The default applies when the
            // param is absent or when fromWire gives null.
            val align = ParamAccess.stringParam(step.params, "align")?.let { ScrollAlign.fromWire(it) }
                ?: deps.scrollAlignFor(action)
            val outcome = executeScroll(
                ScrollDeps(
                    deps.explorer, deps.capture,
                    deps.scrollerFor(null, currentSnap),
                    deps.crossScrollerFor(null, currentSnap),
                    deps.now, signal, seedSnapshot = currentSnap,
                ),
                ScrollOptions(step.target, scanConfig = scanCfg, align = align),
            )
            // A cancel during the scan stops the step before settling and before any further
            // capture.
            signal.throwIfCancelled()
            if (outcome.result.success) {
                deps.settleForVerify(config.postExecuteSettleMs, config.settleCeilingMs)
                val fresh = deps.capture()
                if (fresh != null) {
                    // Prefer the stable id of the node the scan found, falling back to step.target
                    // when that node has no stable id or can't be re-found by it.
                    val foundId = outcome.node?.stableId
                    val refound = if (!foundId.isNullOrEmpty()) {
                        // The scan's node is looked up again by stable id on the settled tree. If
                        // that id no longer resolves, the original step.target is tried, so a
                        // re-keyed node can still be found.
                        deps.explorer.find(fresh, FindTarget(stableId = foundId)) ?: deps.explorer.find(fresh, step.target)
                    } else {
                        deps.explorer.find(fresh, step.target)
                    }
                    if (refound != null) {
                        currentSnap = fresh
                        found = refound
                    }
                }
            }
            // Target still not found after a successful scroll ⇒ soft-fail (not fatal), so a
            // retry re-resolves it.
            if (found == null && outcome.result.success) {
                EmbedLogger.warn(
                    "Mission",
                    "resolve action='$action': found by scan but lost at settled re-find — " +
                        "soft-fail, retry re-resolves",
                )
                // The false flag makes this failure non-fatal. The scan did reach the target, so a
                // retry of the step runs find again on a later tree.
                return StepOutcome.Failed(FailureReason("target_not_found_after_scroll"), false)
            }
            // Reached only when the scan itself failed and no node was recovered.
            if (found == null && !outcome.result.success) {
                // No scroller at all ⇒ plain target_not_found; any other scan failure ⇒
                // target_not_found_after_scroll.
                val noScroller = outcome.result.error == ExecError.NO_SCROLLER
                // NO_SCROLLER means nothing on screen could scroll, so the target simply isn't
                // present. That maps to plain target_not_found rather than the after-scroll
                // reason.
                val reason = if (noScroller) FailureReason.TARGET_NOT_FOUND else FailureReason(
                    "target_not_found_after_scroll",
                )
                val failed = StepOutcome.ofFind(reason)
                EmbedLogger.warn(
                    "Mission",
                    "resolve action='$action': NOT FOUND after scroll-to-find (scan=${outcome.result.error?.wire}) → $reason",
                )
                return failed
            }
            if (found != null) EmbedLogger.info("Mission", "resolve action='$action': recovered via scroll-to-find")
        }
        // Reached when scroll-to-find is disabled for this action, or when the recovery path
        // didn't return early.
        if (found == null) {
            // Unresolved target → FAILED(target_not_found) — honest, never redirected.
            val failed = StepOutcome.ofFind(FailureReason.TARGET_NOT_FOUND)
            EmbedLogger.warn(
                "Mission",
                "resolve action='$action': target NOT FOUND on screen='${currentSnap.screen}' (searched ${currentSnap.nodes.size} node(s))",
            )
            return failed
        }
        // DISAMBIGUATING is emitted only when find reports ambiguity, and always before EXECUTING.
        if (found.ambiguous) {
            // "disambiguating" fires BETWEEN find and execute, only on ambiguity.
            emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.DISAMBIGUATING))
        }
        EmbedLogger.info(
            "Mission",
            "resolve action='$action': found stableId=${found.node.stableId} role=${found.node.role.wire} " +
                "ambiguous=${found.ambiguous} on screen='${currentSnap.screen}'",
        )
        // Cancelled during find/recovery → stop before any side effect (execute hasn't started).
        signal.throwIfCancelled()

        emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.EXECUTING))
        val foundNode = found.node
        // The generation is read once here. Every executor for this step shares the value taken
        // after find.
        val ctx = ExecContext(currentSnap, foundNode, deps.dispatcher, deps.generation(), deps.gestureInjector, signal)

        // Any action not listed here, including unknown ones, is executed as a tap.
        return when (action) {
            "highlight" -> runHighlight(mission, stepIndex, step, currentSnap, foundNode, emit, signal)
            "select" -> runSelect(mission, stepIndex, step, currentSnap, ctx, foundNode, emit, signal)
            "check" -> runCheck(mission, stepIndex, step, currentSnap, ctx, foundNode, emit, signal)
            // Reads the node's own value — does NOT tap; no settle/verify (nothing changed).
            "read_field" -> runReadField(mission, stepIndex, ctx, emit)
            // Writes go to the nearest editable node (see runSetText).
            "type", "set_text" -> runSetText(mission, stepIndex, step, currentSnap, ctx, foundNode, emit, signal)
            else -> runTap(mission, stepIndex, step, action, currentSnap, ctx, foundNode, emit, signal)
        }
    }

    /** Execute read_field and emit the value as wire `value` (no tap, no settle/verify). */
    private fun runReadField(
        mission: MissionMessage,
        stepIndex: Int,
        ctx: ExecContext,
        emit: (JsonObject) -> Unit,
    ): StepOutcome {
        // A null value is sent as an empty string and logged as 0 chars.
        val result = executeReadField(ctx)
        EmbedLogger.info("Mission", "read_field stableId=${ctx.node.stableId} valueChars=${result.value?.length ?: 0}")
        emit(
            ResultWire.infoQueryResponse(
                mission.missionId, stepIndex,
                value = result.value ?: "", clock = deps.clock,
                stableId = ctx.node.stableId,
            ),
        )
        return StepOutcome.Succeeded
    }

    /**
     * Write the `text` param into the nearest editable node (see [nearestEditable]); if no
     * editable node exists, fall back to the found node. Verification still anchors on the
     * originally found node.
     */
    private suspend fun runSetText(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        snap: UiSnapshot,
        ctx: ExecContext,
        original: UiNode,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        // A missing text param writes an empty string.
        val text = ParamAccess.stringParam(step.params, "text") ?: ""
        // If no editable node is found near the target, the write goes to the found node itself
        // and the executor decides the result.
        val editable = nearestEditable(snap, original) ?: original
        if (editable !== original) {
            EmbedLogger.info(
                "Mission",
                "set_text redirect: stableId=${original.stableId} not editable → nearest editable stableId=${editable.stableId}",
            )
        }
        val ctxEdit = ctx.retarget(editable)
        val inputResult = executeInput(ctxEdit, text)
        EmbedLogger.info(
            "Mission",
            "set_text executed on stableId=${editable.stableId} textChars=${text.length} " +
                "success=${inputResult.success} strategy=${inputResult.strategy.wire}",
        )
        // Verification uses the originally found node and tree, not the redirected editable node.
        // The lowercased action keeps "type" and "set_text" distinct for the verifier.
        return settleAndVerify(
            mission, stepIndex, step, snap, original, step.action.lowercase(),
            inputResult.success, inputResult.strategy.wire, inputResult.error?.wire, text, emit, signal,
        )
    }

    private suspend fun runTap(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        action: String,
        snap: UiSnapshot,
        ctx: ExecContext,
        foundNode: UiNode,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        val tapResult = executeTap(ctx)

        val result = settleAndVerify(
            mission, stepIndex, step, snap, foundNode, action,
            tapResult.success, tapResult.strategy.wire, tapResult.error?.wire, null, emit, signal,
        )
        // Back-restore records a tab only when the tap was verified, so a failed tap on a tab
        // records nothing.
        if (result.success && (action == "tap" || action == "click") && foundNode.role.wire == "tab") {
            EmbedLogger.info("Mission", "tab activated stableId=${foundNode.stableId} — recorded for back-restore")
            deps.onTabActivated?.invoke(foundNode.stableId)
        }
        return result
    }

    // Post-execute: VERIFYING → settle → verify → result wire. settleForVerify runs BEFORE the
    // `after` capture so verify sees the settled tree. `expectedText` is what the written value
    // should read as — the text param for a write, null otherwise.
    @Suppress("LongParameterList")
    private suspend fun settleAndVerify(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        snap: UiSnapshot,
        beforeNode: UiNode,
        action: String,
        executed: Boolean,
        strategy: String,
        error: String?,
        expectedText: String?,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.VERIFYING))
        // The settle runs before the "after" capture. Capturing first would verify a tree that is
        // still changing.
        deps.settleForVerify(config.postExecuteSettleMs, config.settleCeilingMs)
        val after = deps.capture()
        val verification =
            after?.let {
                deps.verifier.verify(
                    VerifyInput(
                        action,
                        snap,
                        it,
                        beforeNode,
                        step.target,
                        expectedText = expectedText,
                    ),
                )
            }
        // Fail-open: a null post-execute capture leaves verification null, so the step counts as verified
        // whenever the executor succeeded.
        val verified = executed && (verification?.success ?: true)
        EmbedLogger.info(
            "Mission",
            "verify action='$action': executed=$executed verified=${
                verification?.success?.toString() ?: "skipped(capture_failed,fail-open)"
            } " +
                "evidence=${verification?.evidence?.size ?: 0} → " +
                if (verified) {
                    "OK"
                } else {
                    "FAIL reason=${error ?: verification?.failureReason ?: "executor_failed"}"
                },
        )
        emit(
            ResultWire.verificationResult(
                mission.missionId, stepIndex, verified, verification?.evidence ?: emptyList(), deps.clock,
                // Always carry the reason when not verified: `error` is null when the executor
                // succeeded but the postcondition verify failed.
                failureReason = if (verified) null else (error ?: verification?.failureReason),
                strategy = strategy,
            ),
        )
        // The failure reason is chosen in order: executor error, then the verifier's reason, then
        // "executor_failed". The result is always non-null.
        return if (verified) StepOutcome.Succeeded else StepOutcome.Failed(
            FailureReason(
                error ?: verification?.failureReason ?: "executor_failed",
            ),
        )
    }

    // Scan retry/timeout bounds for find→scroll→re-find, sourced from RunnerConfig.
    private fun scanConfig(): ScanConfig = ScanConfig(maxAttempts = config.scanMaxAttempts, scanTimeoutMs = config.scanTimeoutMs)

    /**
     * SCROLL actions (`scroll_to` / `scroll_and_highlight`). Unlike the node-targeting path
     * (capture → find → execute), these can run while the target is off-screen: the shared
     * [executeScroll] scans it into view, then the result is verified. `scroll_and_highlight`
     * additionally highlights the target once it is in view.
     */
    @Suppress("LongMethod")
    private suspend fun runScroll(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        action: String,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        val snap = deps.capture()
            ?: return StepOutcome.ofFind(FailureReason("capture_failed"))

        // EXECUTING is sent only after a successful capture. A capture failure returns before any
        // EXECUTING phase.
        emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.EXECUTING))
        val scanCfg = scanConfig()
        val align =
            ParamAccess.stringParam(step.params, "align")?.let { ScrollAlign.fromWire(it) }
                ?: deps.scrollAlignFor(action)
        val execution = executeScroll(
            ScrollDeps(
                deps.explorer,
                deps.capture,
                scroller = deps.scrollerFor(null, snap),
                crossScroller = deps.crossScrollerFor(null, snap),
                now = deps.now,
                signal = signal,
                seedSnapshot = snap,
            ),
            ScrollOptions(step.target, scanConfig = scanCfg, align = align),
        )
        // Re-capture AFTER the scan: it gives verify a tree, and it's the tree highlight
        // re-finds against — the target is now in view, so its bounds are on-screen.
        val after = deps.capture()
        // Cancelled during the scan → stop before verify.
        signal.throwIfCancelled()

        emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.VERIFYING))
        // Both scroll actions share the scroll_to verification.
        val verification =
            after?.let {
                // Both scroll actions are verified as "scroll_to", with no before-node.
                deps.verifier.verify(VerifyInput("scroll_to", snap, it, null, step.target))
            }
        // A scan failure fails the step even when the post-scan tree verifies.
        val verified = execution.result.success && (verification?.success ?: true)
        EmbedLogger.info(
            "Mission",
            "$action executed=${execution.result.success} strategy=${execution.result.strategy.wire} " +
                "verified=${verification?.success?.toString() ?: "skipped"} → " +
                if (verified) {
                    "OK"
                } else {
                    "FAIL reason=${execution.result.error?.wire ?: verification?.failureReason ?: "executor_failed"}"
                },
        )
        emit(
            ResultWire.verificationResult(
                mission.missionId, stepIndex, verified, verification?.evidence ?: emptyList(), deps.clock,
                // Carry the reason whenever not verified (see settleAndVerify).
                failureReason = if (verified) null else (execution.result.error?.wire ?: verification?.failureReason),
                strategy = execution.result.strategy.wire,
            ),
        )
        if (!verified) {
            // Fatal only when the scan error is one of FailureReason.TERMINAL_FIND.
            val scrollErr = execution.result.error?.wire
            val fatal =
                scrollErr != null && FailureReason(scrollErr) in FailureReason.TERMINAL_FIND
            // Only a scan error listed in FailureReason.TERMINAL_FIND is fatal. A verifier-only
            // failure is never fatal.
            return StepOutcome.Failed(FailureReason(scrollErr ?: verification?.failureReason ?: "executor_failed"), fatal)
        }

        // scroll_and_highlight: the target is now in view → re-find it on the post-scroll tree and
        // draw its on-screen bounds. A fire-and-forget overlay — no settle/verify.
        if (action == "scroll_and_highlight" && after != null) {
            val target = deps.explorer.find(after, step.target)?.node
            if (target != null) {
                // Highlight the node's nearest highlight target, clamped to the safe area.
                clampHighlightToSafeArea(nearestHighlightTarget(after, target).bounds, after, deps.highlightSafePad())
                    ?.let { deps.highlightSink?.show(it, after.viewport, durationParam(step)) }
            }
        }
        return StepOutcome.Succeeded
    }

    /** `duration_ms` overrides the overlay's highlight lifetime (default
     * [AttemptDeps.defaultHighlightDurationMs]). */
    private fun durationParam(step: MissionStep): Long = ParamAccess.longParam(step.params, "duration_ms") ?: deps.defaultHighlightDurationMs()

    /**
     * Highlight the resolved node. If less than [AttemptDeps.highlightMinVisible] of it lies inside
     * the safe band (above the first bottom obstruction), FIRST scroll it into view, then re-find the
     * target on the post-scroll tree and draw its on-screen bounds. Otherwise draw the
     * already-visible box immediately.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private suspend fun runHighlight(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        snap: UiSnapshot,
        target: UiNode,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        val durationMs = durationParam(step)

        // Fraction of the target that lies above the first bottom obstruction, per
        // [safeVerticalFraction].
        val safeBottom = snap.viewport.height - bottomObstructionInset(snap)
        val visibleFraction = safeVerticalFraction(target.bounds, safeBottom)
        val minVisible = deps.highlightMinVisible()

        // For example, with minVisible 0.5, a target only 30% inside the band is scrolled first,
        // and one 60% inside is drawn immediately.
        if (visibleFraction < minVisible) {
            // Below threshold (invisible / off-screen / a sliver) → scroll it into view first.
            EmbedLogger.info(
                "Mission",
                "highlight stableId=${target.stableId} visible=${(visibleFraction * 100).toInt()}% < " +
                    "min ${(minVisible * 100).toInt()}% — scrolling into view first",
            )
            // SEARCHING is emitted again even though EXECUTING was already sent, because the step
            // goes back to locating the target.
            emit(MissionWire.phase(mission.missionId, stepIndex, StepPhase.SEARCHING))
            val scanCfg = scanConfig()
            // Caller can override the alignment via the `align` param.
            val align =
                ParamAccess.stringParam(step.params, "align")?.let { ScrollAlign.fromWire(it) }
                    ?: deps.scrollAlignFor("scroll_and_highlight")
            // The scroll result is ignored. Success or failure is decided only by whether the
            // target can be found again on the post-scroll tree.
            executeScroll(
                ScrollDeps(
                    deps.explorer,
                    deps.capture,
                    scroller = deps.scrollerFor(target, snap),
                    crossScroller = deps.crossScrollerFor(target, snap),
                    now = deps.now,
                    signal = signal,
                    seedSnapshot = snap,
                ),
                ScrollOptions(step.target, scanConfig = scanCfg, align = align),
            )
            // The highlight path settles before re-capturing, so the re-find sees the tree after
            // the scroll has finished moving.
            deps.settleForVerify(config.postExecuteSettleMs, config.settleCeilingMs)
            val after = deps.capture()
            // Cancelled during the scroll → don't draw a stale overlay.
            signal.throwIfCancelled()
            // Re-find on the post-scroll tree, preferring the stable id of the node scrolled into
            // view, else step.target.
            val outcome = after?.let { afterSnap ->
                val stableId = target.stableId
                // This prefers the stable id of the node that was originally resolved, before the
                // scroll. The recovery path in runNodeTargeting instead uses the node the scan
                // returned.
                if (stableId.isNotEmpty()) {
                    deps.explorer.find(afterSnap, FindTarget(stableId = stableId)) ?: deps.explorer.find(afterSnap, step.target)
                } else {
                    deps.explorer.find(afterSnap, step.target)
                }
            }
            if (after == null || outcome == null) {
                // Target missing after the scroll → soft (retryable) failure. Never draw the
                // stale pre-scroll bounds.
                EmbedLogger.warn("Mission", "highlight: target lost after scroll — NOT drawing stale bounds (soft-fail, retry re-resolves)")
                // Non-fatal (false), so a retry resolves the target again. Drawing the pre-scroll
                // bounds would place the box where the node no longer is.
                return StepOutcome.Failed(FailureReason("target_not_found_after_scroll"), false)
            } else {
                val refound = outcome.node
                // If clamping yields null, nothing is drawn, but the step still returns Succeeded.
                clampHighlightToSafeArea(nearestHighlightTarget(after, refound).bounds, after, deps.highlightSafePad())
                    ?.let { box ->
                        EmbedLogger.info(
                            "Mission",
                            "highlight drawn stableId=${refound.stableId} durationMs=$durationMs (after scroll)",
                        )
                        deps.highlightSink?.show(box, after.viewport, durationMs)
                    }
                return StepOutcome.Succeeded
            }
        }

        // Enough of it is already in the safe band → draw its bounds now (no scroll).
        clampHighlightToSafeArea(nearestHighlightTarget(snap, target).bounds, snap, deps.highlightSafePad())?.let { box ->
            EmbedLogger.info(
                "Mission",
                "highlight drawn stableId=${target.stableId} durationMs=$durationMs " +
                    "(visible=${(visibleFraction * 100).toInt()}%, immediate)",
            )
            deps.highlightSink?.show(box, snap.viewport, durationMs)
        }
        return StepOutcome.Succeeded
    }

    /**
     * Select an option of a combobox/dropdown by the `value` param (or `text`), matched with
     * [AttemptDeps.selectMatchStrategy], then settle → verify.
     */
    @Suppress("LongParameterList", "LongMethod")
    private suspend fun runSelect(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        snap: UiSnapshot,
        ctx: ExecContext,
        target: UiNode,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        // `value` takes precedence over `text`. If both are absent, an empty string is selected.
        val value =
            ParamAccess.stringParam(step.params, "value") ?: ParamAccess.stringParam(
                step.params,
                "text",
            ) ?: ""
        val res = executeSelect(
            SelectDeps(
                deps.explorer,
                deps.capture,
                { c -> executeTap(c) },
                deps.dispatcher,
                deps.generation,
                { millisecond -> deps.sleep(millisecond) },
                matchStrategy = deps.selectMatchStrategy(),
                gestureInjector = deps.gestureInjector,
                signal = signal,
            ),
            ctx,
            value,
        )
        return settleAndVerify(
            mission, stepIndex, step, snap, target, "select", res.success, res.strategy.wire,
            res.error?.wire, null, emit, signal,
        )
    }

    /** Set/toggle a checkbox/switch by its [UiNode]. Desired state from `value` ("true"/"false"/
     * "mixed"); omitted or unrecognized → null, left to the executor's default. */
    @Suppress("LongParameterList")
    private suspend fun runCheck(
        mission: MissionMessage,
        stepIndex: Int,
        step: MissionStep,
        snap: UiSnapshot,
        ctx: ExecContext,
        target: UiNode,
        emit: (JsonObject) -> Unit,
        signal: CancelSignal,
    ): StepOutcome {
        // Matching is case-insensitive, so "True" and "TRUE" both map to CheckedState.TRUE.
        val desired = when (ParamAccess.stringParam(step.params, "value")?.lowercase()) {
            "true" -> CheckedState.TRUE
            "false" -> CheckedState.FALSE
            "mixed" -> CheckedState.MIXED
            else -> null
        }
        val res = executeCheck(ctx, desired)
        return settleAndVerify(
            mission, stepIndex, step, snap, target, "check", res.success, res.strategy.wire,
            res.error?.wire, null, emit, signal,
        )
    }

    /**
     * Nearest editable node for a set_text/type write: the found node itself when editable →
     * else its first editable child → else the first editable sibling (shared parentIndex).
     */
    private fun nearestEditable(snap: UiSnapshot, found: UiNode): UiNode? {
        if (found.editable) return found
        // Only direct children are checked (parentIndex == found.index). The first in snapshot
        // order wins.
        snap.nodes.firstOrNull { it.editable && it.parentIndex == found.index }?.let { return it }
        // found itself is not editable at this point, so it can't be returned as its own sibling.
        return snap.nodes.firstOrNull { it.editable && it.parentIndex == found.parentIndex }
    }
}

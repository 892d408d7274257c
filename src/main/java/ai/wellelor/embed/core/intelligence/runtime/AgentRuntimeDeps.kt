package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.config.isActionIntelligenceEnabled
import ai.wellelor.embed.core.intelligence.exec.ActionDispatcher
import ai.wellelor.embed.core.intelligence.exec.GestureInjector
import ai.wellelor.embed.core.intelligence.exec.HighlightSink
import ai.wellelor.embed.core.intelligence.exec.NavStackProbe
import ai.wellelor.embed.core.intelligence.explore.Scroller
import ai.wellelor.embed.core.intelligence.protocol.SystemWireClock
import ai.wellelor.embed.core.intelligence.protocol.WireClock
import ai.wellelor.embed.core.intelligence.tree.UiNode
import ai.wellelor.embed.core.intelligence.tree.UiSnapshot
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject

// 러너가 쓰는 주입 의존성 묶음(캡처·디스패치·세대·프레임 송신·시계·디스패처 등).
class AgentRuntimeDeps(
    val capture: suspend (screen: String?) -> UiSnapshot?,
    val dispatcher: ActionDispatcher,
    val generation: () -> Long,
    val emit: (JsonObject) -> Unit,
    val now: () -> Long,
    val clock: WireClock = SystemWireClock,
    val sleep: suspend (Long) -> Unit = { ms -> kotlinx.coroutines.delay(ms) },
    val settleForVerify: suspend (budgetMs: Long, sinceMs: Long) -> Unit = { ms, _ -> kotlinx.coroutines.delay(ms) },
    val gestureInjector: GestureInjector? = null,
    val highlightSink: HighlightSink? = null,
    val scrollerFor: (target: UiNode?, snapshot: UiSnapshot) -> Scroller? = { _, _ -> null },
    val crossScrollerFor: (target: UiNode?, snapshot: UiSnapshot) -> Scroller? = { _, _ -> null },
    val navStackProbe: NavStackProbe? = null,
    val onBack: (suspend () -> Boolean)? = null,
    val navGoBack: (() -> Boolean)? = null,
    val systemBack: (() -> Boolean)? = null,
    val config: RunnerConfig = RunnerConfig(),
    val isEnabled: () -> Boolean = { isActionIntelligenceEnabled() },
    val onMissionActive: ((agentGroupId: String) -> Unit)? = null,
    val onMissionDone: ((agentGroupId: String) -> Unit)? = null,
    val clearActiveMissions: (() -> Unit)? = null,
    val afterStep: (() -> Unit)? = null,
    val runnerDispatcher: CoroutineDispatcher = mainDispatcher,
    val watchdogDispatcher: CoroutineDispatcher = Dispatchers.Default,
)

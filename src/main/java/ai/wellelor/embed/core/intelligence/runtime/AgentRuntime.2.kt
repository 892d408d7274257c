/*
 * Reads the current uiActionConfig on every call and turns it into per-verb scroll settings.
 * configScrollToFindFor ignores its verb and returns the global flag, while configScrollAlignFor
 * picks the alignment of the action that owns the verb.
 */
package ai.wellelor.embed.core.intelligence.runtime

import ai.wellelor.embed.core.intelligence.exec.ScrollAlign
import ai.wellelor.embed.core.intelligence.uiActionConfig

// uiActionConfig.actions.* 로 게이트·정렬을 유도한다.
/** scrollable 탐색 opt-in 여부 — verb 와 무관하게 전역 `actions.scroll_to_find` 값을 쓴다 */
fun configScrollToFindFor(verb: String): Boolean = uiActionConfig.get().actions.scrollToFind

/** verb 에 적용할 정렬 — 해당 액션 설정의 `scroll_alignment`, 그 외 verb 는 scroll_to 설정 */
fun configScrollAlignFor(verb: String): ScrollAlign {
    val a = uiActionConfig.get().actions
    // "set_text" shares fill's alignment, and any unlisted verb, such as "scroll", falls back to
    // the scroll_to setting.
    val w = when (verb) {
        "fill" -> a.fill.scrollAlignment
        "clear" -> a.clear.scrollAlignment
        "tap", "click" -> a.click.scrollAlignment
        "scroll_and_highlight" -> a.scrollAndHighlight.scrollAlignment
        "navigate" -> a.navigate.scrollAlignment
        "focus" -> a.focus.scrollAlignment
        "set_text" -> a.fill.scrollAlignment
        else -> a.scrollTo.scrollAlignment
    }
    return ScrollAlign.fromWire(w)
}

package ai.wellelor.embed.core.intelligence.exec

import ai.wellelor.embed.core.intelligence.protocol.FindTarget

/**
 * The modes of a `wait`. Precedence is [untilAppears] → [untilDisappears] → [durationMs]; with
 * nothing set the wait is a zero-duration pause:
 *  - [untilAppears] set → poll until the target is found.
 *  - [untilDisappears] set → poll until the target is NOT found.
 *  - otherwise → fixed pause of [durationMs] ms.
 */
class WaitParams(
    /** Fixed pause length in ms. */
    val durationMs: Long? = null,
    /** Poll-until-appears target. */
    val untilAppears: FindTarget? = null,
    /** Poll-until-disappears target. */
    val untilDisappears: FindTarget? = null,
)

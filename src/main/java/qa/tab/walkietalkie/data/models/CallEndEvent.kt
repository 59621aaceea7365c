/*
 * Serializable notice that a channel's call ended, with optional duration and session.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CallEndEvent(
    val channelId: Int,
    val duration: Int? = null,
    val sessionId: Int? = null
)

/*
 * Serializable call record for a channel; when fields are absent on decoding, the session and
 * starter become null and the participants list is empty.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CallEvent(
    val channelId: Int,
    val sessionId: Int? = null,
    val startedBy: MessageUser? = null,
    val participants: List<Int> = emptyList()
)

/*
 * Kotlinx-serializable wrapper whose single conversations field holds a list of Conversation
 * records.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(
    val conversations: List<Conversation>
)

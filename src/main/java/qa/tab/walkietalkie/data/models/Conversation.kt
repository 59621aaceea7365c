/*
 * Serializable channel conversation model; icon and lastMessage default to null, so
 * kotlinx.serialization decoding accepts input that leaves them out.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val channelId: Int,
    val name: String,
    val icon: String? = null,
    val color: String,
    val memberCount: Int,
    val messageCount: Int,
    val isMuted: Boolean,
    val isFavorite: Boolean,
    val lastMessage: Message? = null
)

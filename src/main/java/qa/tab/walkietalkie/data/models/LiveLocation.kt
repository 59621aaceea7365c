package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Location update of a user in a channel
 */
@Serializable
data class LiveLocation(
    val id: Int? = null,
    val userId: Int,
    val channelId: Int,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double? = null,
    val createdAt: String? = null,
    val user: MessageUser? = null,
    val channel: LocationChannelBrief? = null
)

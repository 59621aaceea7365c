package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Creator info of a channel.
 */
@Serializable
data class ChannelCreator(
    val id: Int,
    val username: String,
    val avatar: String? = null
)

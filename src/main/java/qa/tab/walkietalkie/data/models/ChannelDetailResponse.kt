package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * A channel together with its membership flag.
 */
@Serializable
data class ChannelDetailResponse(
    val channel: Channel,
    val isMember: Boolean
)

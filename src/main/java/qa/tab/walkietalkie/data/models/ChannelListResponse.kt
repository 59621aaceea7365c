/*
 * Serializable pair of Channel lists, joined and available; kotlinx decoding requires both keys.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelListResponse(
    val joined: List<Channel>,
    val available: List<Channel>
)

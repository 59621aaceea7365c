/*
 * Serializable wrapper whose single channel field holds one Channel.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelResponse(
    val channel: Channel
)

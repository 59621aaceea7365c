/*
 * Serializable wrapper holding a single ChannelInvite under the invite key.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInviteResponse(
    val invite: ChannelInvite
)

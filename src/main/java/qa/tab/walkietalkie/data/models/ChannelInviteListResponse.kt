/*
 * Decodes a JSON object whose invites array holds ChannelInvite entries.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInviteListResponse(
    val invites: List<ChannelInvite>
)

package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * The channel an invite leads to, as its preview shows it.
 */
@Serializable
data class InvitePreviewChannelBrief(
    val id: Int,
    val name: String,
)

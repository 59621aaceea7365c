package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Preview of a channel invite.
 */
@Serializable
data class InvitePreview(
    val token: String,
    val channel: InvitePreviewChannelBrief,
    val createdBy: String,
    val role: String,
    val expiresAt: String? = null,
    val maxUses: Int? = null,
    val usedCount: Int,
)

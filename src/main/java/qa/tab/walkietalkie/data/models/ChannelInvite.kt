/*
 * Describes one channel invite decoded by kotlinx.serialization; absent maxUses or expiresAt
 * fields decode as null.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChannelInvite(
    val id: Int,
    val token: String,
    val channelId: Int,
    val createdById: Int,
    val role: String,
    val maxUses: Int? = null,
    val usedCount: Int,
    val expiresAt: String? = null,
    val active: Boolean,
    val createdAt: String
)

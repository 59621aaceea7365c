/*
 * One user's membership in a channel, with per-member flags and the nested user.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit isPinned, isVoiceBanned and mutedUntil, which then take their defaults.
 */
@Serializable
data class ChannelMember(
    val id: Int,
    val channelId: Int,
    val userId: Int,
    val role: String,
    val isMuted: Boolean,
    val isFavorite: Boolean,
    val isPinned: Boolean = false,
    val joinedAt: String,
    val user: User,
    val isVoiceBanned: Boolean? = null,
    val mutedUntil: String? = null
)

/*
 * Holds one channel's settings, counts and per-user flags as a serializable data class, with a
 * private-type check derived from its type field.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, while nullable ones default to null when
 * missing; isPrivate has no backing field and is not serialized.
 */
@Serializable
data class Channel(
    val id: Int,
    val name: String,
    val description: String? = null,
    val category: String,
    val type: String,
    val maxUsers: Int,
    val pin: String? = null,
    val icon: String? = null,
    val color: String,
    val autoRecord: Boolean,
    val isDefault: Boolean,
    val createdById: Int,
    val createdAt: String,
    val updatedAt: String,
    val memberCount: Int? = null,
    val messageCount: Int? = null,
    val isFavorite: Boolean? = null,
    val isMuted: Boolean? = null,
    val isPinned: Boolean? = null,
    val memberRole: String? = null,
    val isMember: Boolean? = null,
    val createdBy: ChannelCreator? = null,
    val members: List<ChannelMember>? = null
) {
    /**
     * Case-sensitive match, so "private" gives false.
     */
    val isPrivate: Boolean get() = type == "PRIVATE"
}

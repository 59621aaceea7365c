/*
 * Serializable message record with optional voice data (file path, duration, transcription) and
 * two flags derived from its type string.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Message(
    val id: Int,
    val channelId: Int,
    val userId: Int,
    val content: String,
    val type: String,
    val filePath: String? = null,
    val duration: Int? = null,
    val isRead: Boolean,
    val isPTT: Boolean = false,
    val createdAt: String,
    val user: MessageUser? = null,
    val transcription: String? = null
) {
    /**
     * The match is exact and case-sensitive, so "voice" or any other type leaves both flags false.
     */
    val isVoice: Boolean get() = type == "VOICE"
    val isSystem: Boolean get() = type == "SYSTEM"
}

/*
 * Serializable recording record whose scalar fields must all be present to decode, while the
 * nested user and channel objects default to null when missing.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Recording(
    val id: Int,
    val channelId: Int,
    val userId: Int,
    val filePath: String,
    val duration: Int,
    val size: Int,
    val createdAt: String,
    val user: MessageUser? = null,
    val channel: RecordingChannel? = null
)

/*
 * Carries a channel's id, name, message count and member count as a kotlinx-serializable value
 * with no defaults.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TopChannel(
    val id: Int,
    val name: String,
    val messageCount: Int,
    val memberCount: Int
)

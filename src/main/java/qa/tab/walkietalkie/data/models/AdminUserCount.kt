/*
 * Serializable holder of three required integer counts; decoding fails if any is missing.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserCount(
    val messages: Int,
    val createdChannels: Int,
    val channels: Int
)

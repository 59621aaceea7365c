/*
 * User summary nested in ActivityLog.user; avatar defaults to null when missing.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ActivityLogUser(
    val id: Int,
    val username: String,
    val avatar: String? = null,
    val role: String
)

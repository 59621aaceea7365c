/*
 * Holds one logged action for kotlinx.serialization; optional fields default to null when missing
 * from input.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ActivityLog(
    val id: Int,
    val userId: Int? = null,
    val action: String,
    val details: String? = null,
    val ipAddress: String? = null,
    val createdAt: String,
    val user: ActivityLogUser? = null
)

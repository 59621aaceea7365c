/*
 * Serializable list of AdminUser entries; total falls back to 0 when absent.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResponse(
    val users: List<AdminUser>,
    val total: Int = 0
)

/*
 * Serializable user counts: total, online, and a count for each role string.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsUsers(
    val total: Int,
    val online: Int,
    val byRole: Map<String, Int>
)

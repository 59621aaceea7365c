/*
 * Serializable holder that pairs a list of ActivityLog entries with an integer total.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LogsResponse(
    val logs: List<ActivityLog>,
    val total: Int
)

/*
 * Holds the dashboard payload that kotlinx.serialization decodes: summary counts plus activity,
 * favorite and active channel lists.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DashboardResponse(
    val stats: DashboardStats,
    val recentActivity: List<ActivityLog>,
    val favoriteChannels: List<Channel>,
    val activeChannels: List<DashboardActiveChannel>
)

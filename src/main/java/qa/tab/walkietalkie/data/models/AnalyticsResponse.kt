/*
 * Groups analytics figures into one kotlinx-serializable object, whose property names become the
 * serialized keys; messages use the bare single-total shape.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsResponse(
    val users: AnalyticsUsers,
    val channels: AnalyticsChannels,
    val messages: AnalyticsSimpleCount,
    val recordings: AnalyticsRecordings,
    val recentActivity: Int,
    val topChannels: List<TopChannel>,
)

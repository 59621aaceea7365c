package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Int fields: a totalSize above 2,147,483,647 fails to deserialize.
 */
@Serializable
data class AnalyticsRecordings(
    val total: Int,
    val totalSize: Int
)

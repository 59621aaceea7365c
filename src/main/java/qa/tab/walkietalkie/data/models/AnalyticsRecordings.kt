package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * totalSize is in bytes and a Long, since a server's recordings pass 2,147,483,647 bytes.
 */
@Serializable
data class AnalyticsRecordings(
    val total: Int,
    val totalSize: Long
)

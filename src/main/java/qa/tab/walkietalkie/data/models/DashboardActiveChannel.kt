/*
 * Kotlinx-serializable channel record with online and member counts; icon is optional, so input
 * without that key decodes with icon set to null.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DashboardActiveChannel(
    val id: Int,
    val name: String,
    val icon: String? = null,
    val color: String,
    val onlineCount: Int,
    val memberCount: Int
)

/*
 * Carries the four integer totals that DashboardResponse nests as its stats field.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DashboardStats(
    val channels: Int,
    val messages: Int,
    val recordings: Int,
    val favorites: Int
)

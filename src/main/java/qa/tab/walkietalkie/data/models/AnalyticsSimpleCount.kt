/*
 * Carries one total count, used by analytics categories such as messages that report no breakdown.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsSimpleCount(val total: Int)

/*
 * Serializable id-and-name pair that LiveLocation carries in its optional channel field.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LocationChannelBrief(
    val id: Int,
    val name: String
)

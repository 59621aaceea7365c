/*
 * Serializable wrapper pairing a list of Recording items with an integer total; neither field has
 * a default.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingsResponse(
    val recordings: List<Recording>,
    val total: Int
)

/*
 * Serializable wrapper that carries a list of LiveLocation entries under a locations field.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LocationsResponse(
    val locations: List<LiveLocation>
)

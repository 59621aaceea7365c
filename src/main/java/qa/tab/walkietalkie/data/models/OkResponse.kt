/*
 * Holds a serializable ok flag, which is null when the field is absent.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean? = null
)

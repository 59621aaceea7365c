/*
 * Serializable channel record holding an id, name and color; the icon may be absent from input and
 * defaults to null.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordingChannel(
    val id: Int,
    val name: String,
    val icon: String? = null,
    val color: String
)

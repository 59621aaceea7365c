/*
 * Holds a reviewer's numeric id and username as a kotlinx-serializable value; both fields are
 * required when decoding.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionReviewer(
    val id: Int,
    val username: String
)

/*
 * Serializable wrapper that carries a single User object under the user field.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: User
)

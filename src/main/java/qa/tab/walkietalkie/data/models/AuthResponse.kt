/*
 * Serializable auth reply whose fields all default to null when absent from input.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String? = null,
    val user: User? = null,
    val pending: Boolean? = null,
    val message: String? = null
)

/*
 * Serializable wrapper that carries a single AdminUser under the key user.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserResponse(
    val user: AdminUser
)

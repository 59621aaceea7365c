/*
 * Serializable user record where id and username are required, while a missing avatar decodes as
 * null.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MessageUser(
    val id: Int,
    val username: String,
    val avatar: String? = null
)

/*
 * Serializable envelope that holds exactly one Message under the JSON key message.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val message: Message
)

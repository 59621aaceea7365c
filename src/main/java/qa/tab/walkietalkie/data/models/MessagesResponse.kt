/*
 * Serializable envelope that holds a list of Message objects under the JSON key messages.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val messages: List<Message>
)

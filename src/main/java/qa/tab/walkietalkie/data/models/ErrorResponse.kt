package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * API error response.
 * [displayMessage] prefers "message" and falls back to "error".
 */
@Serializable
data class ErrorResponse(
    val error: String? = null,
    val message: String? = null,
    val pending: Boolean? = null,
) {
    /**
     * Null only when both fields are null; an empty message still wins over error.
     */
    val displayMessage: String?
        get() = message ?: error
}

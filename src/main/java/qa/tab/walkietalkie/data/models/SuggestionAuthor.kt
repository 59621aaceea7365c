/*
 * Holds the author details attached to a suggestion, for kotlinx serialization.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Email and avatar default to null, so serialized input may omit them.
 */
@Serializable
data class SuggestionAuthor(
    val id: Int,
    val username: String,
    val email: String? = null,
    val avatar: String? = null
)

/*
 * Holds one suggestion record and its review details, which kotlinx.serialization decodes and
 * encodes.
 */
package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

/**
 * Input may leave out fields that default to null, but decoding fails if any field without a
 * default is missing.
 */
@Serializable
data class Suggestion(
    val id: Int,
    val userId: Int,
    val title: String,
    val content: String,
    val category: String,
    val status: String,
    val adminNote: String? = null,
    val reviewedById: Int? = null,
    val reviewedAt: String? = null,
    val createdAt: String,
    val updatedAt: String? = null,
    val user: SuggestionAuthor? = null,
    val reviewedBy: SuggestionReviewer? = null
)

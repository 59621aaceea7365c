package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

// Response wrapper for a single suggestion
@Serializable
data class SuggestionResponse(
    val suggestion: Suggestion
)

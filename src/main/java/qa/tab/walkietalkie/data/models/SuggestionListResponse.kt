package qa.tab.walkietalkie.data.models

import kotlinx.serialization.Serializable

// Response wrapper for a list of suggestions
@Serializable
data class SuggestionListResponse(
    val suggestions: List<Suggestion>
)

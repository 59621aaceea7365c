/*
 * Saves a suggestion's new status and note through the API and mirrors the server's reply into
 * shared Compose state.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState

import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.Suggestion

internal suspend fun updateSuggestion(
    api: ApiClient,
    s: Suggestion,
    newStatus: String,
    note: String?,
    suggestions: MutableState<List<Suggestion>>,
    editing: MutableState<Suggestion?>,
    errorMessage: MutableState<String?>,
) {
    try {
        val updated = api.adminUpdateSuggestion(s.id, newStatus, note)
        // Swaps in the server's copy for every entry with this id, keeping list order; editing
        // closes only on success, and a failure changes only the error message.
        suggestions.value = suggestions.value.map { if (it.id == s.id) updated else it }
        editing.value = null
    } catch (e: Exception) {
        errorMessage.value = e.message
    }
}

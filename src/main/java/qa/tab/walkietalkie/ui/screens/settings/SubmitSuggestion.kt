/*
 * Submits a suggestion through the API while driving the form's Compose state. On success it puts
 * the new item at the top of the list and resets the form. On failure it stores an error message.
 * Either way it clears the in-progress flag.
 */
package qa.tab.walkietalkie.ui.screens.settings

import androidx.compose.runtime.MutableState

import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.Suggestion

private suspend fun submitSuggestion(
    api: ApiClient,
    submitFailedMsg: String,
    isSubmitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    submitSuccess: MutableState<Boolean>,
    title: MutableState<String>,
    content: MutableState<String>,
    category: MutableState<String>,
    suggestions: MutableState<List<Suggestion>>
) {
    isSubmitting.value    = true
    errorMessage.value    = null
    submitSuccess.value   = false
    try {
        val item = api.createSuggestion(title.value.trim(), content.value.trim(), category.value)
        // Prepending keeps the newest suggestion first without reloading the list.
        suggestions.value   = listOf(item) + suggestions.value
        title.value         = ""
        content.value       = ""
        category.value      = "general"
        submitSuccess.value = true
    } catch (e: Exception) {
        // Falls back to the given message when the exception has none.
        errorMessage.value = e.message ?: submitFailedMsg
    } finally {
        isSubmitting.value = false
    }
}

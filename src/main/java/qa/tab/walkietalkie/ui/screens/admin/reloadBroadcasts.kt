package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.api.ApiClient

/** Reloads the broadcast history; a failure sets [error] and keeps the list. */
internal suspend fun reloadBroadcasts(
    api: ApiClient,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<ApiClient.Broadcast>>,
    error: MutableState<String?>,
) {
    isLoading.value = true
    try {
        items.value = api.adminListBroadcasts()
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        isLoading.value = false
    }
}

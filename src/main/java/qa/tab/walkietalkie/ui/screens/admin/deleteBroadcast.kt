/*
 * Deletes one broadcast on the server, then reloads the list so the screen matches it.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.api.ApiClient

internal suspend fun deleteBroadcast(
    api: ApiClient,
    b: ApiClient.Broadcast,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<ApiClient.Broadcast>>,
    error: MutableState<String?>,
) {
    try {
        api.adminDeleteBroadcast(b.id)
        reloadBroadcasts(api, isLoading, items, error)
    } catch (e: Exception) {
        error.value = e.message
    }
}

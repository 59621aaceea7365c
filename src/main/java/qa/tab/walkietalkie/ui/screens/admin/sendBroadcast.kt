/*
 * Creates a broadcast from the form state, sends it, reports the counts, clears the form and
 * reloads the list. isSending stays true for the whole run and is cleared in finally, whether the
 * run succeeds or fails. On failure the form keeps what was typed and only error is set.
 */
package qa.tab.walkietalkie.ui.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import qa.tab.walkietalkie.data.api.ApiClient

internal suspend fun sendBroadcast(
    api: ApiClient,
    selectedUserIds: SnapshotStateList<Int>,
    resultFmt: String,
    isSending: MutableState<Boolean>,
    title: MutableState<String>,
    body: MutableState<String>,
    targetType: MutableState<String>,
    targetChannelId: MutableState<Int?>,
    lastResult: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    items: MutableState<List<ApiClient.Broadcast>>,
    error: MutableState<String?>,
) {
    isSending.value = true
    try {
        // User ids are sent only when targetType is "users"; for other targets they are null.
        val b = api.adminCreateBroadcast(
            title = title.value.trim(),
            body = body.value.trim(),
            targetType = targetType.value,
            targetChannelId = targetChannelId.value,
            targetUserIds = if (targetType.value == "users") selectedUserIds.toList() else null,
        )
        // Creating only drafts the broadcast; sending it gives the counts. A missing success count
        // is shown as 0.
        val sent = api.adminSendBroadcast(b.id)
        // resultFmt takes two numbers, success then failure. For example, 5 sent and 2 failed fill
        // it with 5 and 2.
        lastResult.value = resultFmt.format(sent.successCount ?: 0, sent.failureCount)
        title.value = ""
        body.value = ""
        selectedUserIds.clear()
        targetChannelId.value = null
        // Resets the target to "all", so the next send passes null user ids unless the target is
        // changed.
        targetType.value = "all"
        reloadBroadcasts(api, isLoading, items, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        isSending.value = false
    }
}

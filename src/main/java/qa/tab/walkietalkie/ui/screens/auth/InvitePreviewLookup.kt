/*
 * Marks loading, clears the old error, asks the API to preview the trimmed invite token, and then
 * writes either the preview or an error message into the caller's Compose state. It must run in a
 * coroutine, and the loading flag is reset on every exit path.
 */
package qa.tab.walkietalkie.ui.screens.auth

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.InvitePreview

/** Looks up the invite preview for the entered token on the registration screen. */
internal suspend fun invitePreviewLookup(
    api: ApiClient,
    invalidCodeMsg: String,
    previewLoading: MutableState<Boolean>,
    inviteError: MutableState<String?>,
    inviteToken: MutableState<String>,
    invitePreview: MutableState<InvitePreview?>,
) {
    previewLoading.value = true
    inviteError.value = null
    try {
        invitePreview.value = api.previewInvite(
            inviteToken.value.trim(),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        inviteError.value = e.message ?: invalidCodeMsg
        // Drops any earlier preview so a stale one is not shown beside the error.
        invitePreview.value = null
    } finally {
        previewLoading.value = false
    }
}

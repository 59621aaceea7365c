/*
 * Handles each invite token emitted by a flow. For each token it stores the token and clears the
 * old preview and error. It then asks the app's API client for a preview of that token. If the
 * request succeeds the result goes into the preview state, and if it fails the exception's message
 * goes into the error state.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.InvitePreview

/**
 * Loads the invite preview for each received invite token.
 */
internal class AppNavigatorInviteCollector(
    private val inviteToken: MutableState<String?>,
    private val invitePreview: MutableState<InvitePreview?>,
    private val inviteError: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        inviteToken.value = value
        // Both results are reset before the request, so the UI never shows the previous token's
        // preview or error while the new one loads.
        invitePreview.value = null
        inviteError.value = null
        try {
            val apiClient = WalkieTalkieApp.instance.apiClient
            invitePreview.value = apiClient.previewInvite(value)
        } catch (e: CancellationException) {
            // Rethrowing cancellation keeps the catch-all below from turning a cancelled
            // collection into an error message.
            throw e
        } catch (e: Exception) {
            // A fixed fallback message is used when the exception has no message.
            inviteError.value = e.message ?: "تعذر تحميل تفاصيل الدعوة"
        }
    }
}

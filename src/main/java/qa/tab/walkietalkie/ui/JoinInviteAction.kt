/*
 * Joins a channel with an invite token through the app's API client. On success it navigates to
 * that channel, pops the back stack down to tabs, and clears the pending invite token and preview.
 * Any failure other than cancellation is stored in inviteError.
 */
package qa.tab.walkietalkie.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import java.util.concurrent.CancellationException
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.models.InvitePreview

@Suppress(
    "UNCHECKED_CAST",
    "USELESS_CAST",
    "INAPPLICABLE_JVM_NAME",
    "UNUSED_ANONYMOUS_PARAMETER"
)
internal class JoinInviteAction(
    private val token: String,
    private val navController: NavHostController,
    private val inviteToken: MutableState<String?>,
    private val invitePreview: MutableState<InvitePreview?>,
    private val inviteError: MutableState<String?>,
    private val inviteJoining: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            try {
                val channel = WalkieTalkieApp.instance.apiClient.joinByInvite(this.token)
                this.navController.navigate("channel/${channel.id}") {
                    popUpTo("tabs") {
                    }
                }
                // Token and preview are cleared only after the join and navigation succeed, so a
                // failed join leaves the invite in place.
                this.inviteToken.value = null
                this.invitePreview.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Uses the exception message when there is one, otherwise a fixed fallback
                // message.
                this.inviteError.value =
                    e.message ?: "\u0641\u0634\u0644 \u0627\u0644\u0627\u0646\u0636\u0645\u0627\u0645"
            }
        } finally {
            // Resetting the flag in finally clears it after success, error and cancellation alike.
            this.inviteJoining.value = false
        }
    }
}

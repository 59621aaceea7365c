/*
 * Adds one user to a channel from a no-argument action. It marks the user as pending, clears the
 * old error, then calls the API in the given coroutine scope.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.User

internal class ChannelDetailAddMemberAction(
    private val user: User,
    private val scope: CoroutineScope,
    private val addingId: MutableState<Int?>,
    private val errorMessage: MutableState<String?>,
    private val api: ApiClient,
    private val channelId: Int,
    private val onAdded: () -> Unit,
    private val errAddFailed: String
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so the pending id is already in place when invoke
        // returns.
        writeAddMemberAddingId(addingId, user.id)
        writeAddMemberError(errorMessage, null)
        scope.launch {
            try {
                api.addChannelMember(channelId, user.id)
                onAdded()
            } catch (e: Exception) {
                // A null exception message falls back to errAddFailed, and onAdded is skipped.
                writeAddMemberError(errorMessage, e.message ?: errAddFailed)
            } finally {
                // Cleared after both success and failure.
                writeAddMemberAddingId(addingId, null)
            }
        }
    }
}

/*
 * Click handler that removes one member from a channel through the API, then reloads on success
 * and shows an error text on failure.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelMember

internal class MembersViewRemoveMemberClick(
    private val member: ChannelMember,
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val removingUserId: MutableState<Int?>,
    private val errorMessage: MutableState<String?>,
    private val api: ApiClient,
    private val channelId: Int,
    private val onReload: () -> Unit,
    private val errRemove: String,
) : () -> Unit {
    override fun invoke() {
        // The menu closes on every click, even when the removal is ignored.
        showMemberMenu.value = false
        // Ignore the click while another removal is still running
        if (removingUserId.value == null) {
            // Set before the coroutine starts, so a second click that arrives before the request
            // finishes is already blocked.
            removingUserId.value = member.userId
            errorMessage.value = null
            scope.launch {
                try {
                    api.removeChannelMember(channelId, member.userId)
                    // onReload runs only if removeChannelMember returns without throwing.
                    onReload()
                } catch (e: Exception) {
                    // The exception's own message is shown first; errRemove is used only when that
                    // message is null.
                    errorMessage.value = e.message ?: errRemove
                } finally {
                    // Cleared after both success and failure, so later removals can run.
                    removingUserId.value = null
                }
            }
        }
    }
}

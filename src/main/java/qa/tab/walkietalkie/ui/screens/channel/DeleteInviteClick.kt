/*
 * Handles a delete tap: marks the invite as deleting and clears any earlier error at once, then
 * launches the revoke-and-update call, which clears the marker when done.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelInvite

internal fun deleteInviteClick(
    scope: CoroutineScope,
    api: ApiClient,
    channelId: Int,
    invite: ChannelInvite,
    deleteFailedMsg: String,
    invites: MutableState<List<ChannelInvite>>,
    errorMessage: MutableState<String?>,
    deletingId: MutableState<Int?>,
) {
    // Set before launching so the UI can show the busy state immediately.
    deletingId.value = invite.id
    errorMessage.value = null
    // The work runs in the caller's scope, so cancelling that scope cancels the request.
    scope.launch {
        deleteInviteAndUpdate(
            api = api,
            channelId = channelId,
            invite = invite,
            deleteFailedMsg = deleteFailedMsg,
            invites = invites,
            errorMessage = errorMessage,
            deletingId = deletingId,
        )
    }
}

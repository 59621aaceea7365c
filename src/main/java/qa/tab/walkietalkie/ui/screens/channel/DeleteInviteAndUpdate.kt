/*
 * Revokes an invite through the API, removes every entry with its id on success, and stores the
 * error text on failure.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelInvite

internal suspend fun deleteInviteAndUpdate(
    api: ApiClient,
    channelId: Int,
    invite: ChannelInvite,
    deleteFailedMsg: String,
    invites: MutableState<List<ChannelInvite>>,
    errorMessage: MutableState<String?>,
    deletingId: MutableState<Int?>,
) {
    try {
        api.revokeChannelInvite(channelId, invite.id)
        invites.value = invites.value.filter { it.id != invite.id }
    } catch (e: Exception) {
        errorMessage.value = e.message ?: deleteFailedMsg
    }
    // Runs after either branch, so the deleting marker is always cleared.
    deletingId.value = null
}

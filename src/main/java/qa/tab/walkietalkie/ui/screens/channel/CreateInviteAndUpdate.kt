/*
 * Creates an invite through the API and prepends it to the shown list, clearing the max-uses field
 * on success or storing the error text on failure.
 */
package qa.tab.walkietalkie.ui.screens.channel

import androidx.compose.runtime.MutableState
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelInvite

internal suspend fun createInviteAndUpdate(
    api: ApiClient,
    channelId: Int,
    expiryDays: Int?,
    maxUses: Int?,
    createFailedMsg: String,
    invites: MutableState<List<ChannelInvite>>,
    maxUsesText: MutableState<String>,
    errorMessage: MutableState<String?>,
    isCreating: MutableState<Boolean>,
) {
    try {
        val newInvite = api.createChannelInvite(channelId, expiryDays, maxUses)
        invites.value = listOf(newInvite) + invites.value
        maxUsesText.value = ""
    } catch (e: Exception) {
        errorMessage.value = e.message ?: createFailedMsg
    }
    // Runs after either branch, so the creating flag is always reset.
    isCreating.value = false
}

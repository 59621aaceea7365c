/*
 * Renders one invite row of a lazy list: it looks up the invite by index, builds its copy and
 * delete callbacks, and hands them to InviteCard with a flag showing whether this invite is the
 * one being deleted.
 */
package qa.tab.walkietalkie.ui.screens.channel

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import qa.tab.walkietalkie.data.api.ApiClient
import qa.tab.walkietalkie.data.models.ChannelInvite

@Composable
internal fun LazyItemScope.InviteItemContent(
	items: List<ChannelInvite>,
	index: Int,
	context: Context,
	linkCopiedMsg: String,
	scope: CoroutineScope,
	api: ApiClient,
	channelId: Int,
	deleteFailedMsg: String,
	deletingId: MutableState<Int?>,
	errorMessage: MutableState<String?>,
	invites: MutableState<List<ChannelInvite>>,
) {
	// index must lie within items, or this throws.
	val invite = items[index]
	val deletingNow =
		deletingId.value == invite.id
	val onCopy =
		remember(invite, context, linkCopiedMsg) {
			copyInviteLinkAction(invite, context, linkCopiedMsg)
		}
	// Rebuilt only when a listed key changes; the three state holders are captured as passed in.
	val onDelete =
		remember(invite, scope, api, channelId, deleteFailedMsg) {
			deleteInviteAction(
				invite = invite,
				scope = scope,
				deletingId = deletingId,
				errorMessage = errorMessage,
				api = api,
				channelId = channelId,
				deleteFailedMsg = deleteFailedMsg,
				invites = invites,
			)
		}
	InviteCard(
		invite,
		deletingNow,
		onCopy,
		onDelete,
	)
}

package qa.tab.walkietalkie.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.models.Message

/**
 * Appends every message for this channel in the order the flow emits them.
 */
internal class ChannelDetailMessageCollector(private val viewModel: ChannelDetailViewModel) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
                // Add to text feed only if it belongs to this channel.
                if (value.channelId == viewModel.channelId) {
                    // A message this client already appended after an upload can also arrive over
                    // the socket, so it is not added twice.
                    if (viewModel._messages.value.any { it.id == value.id }) return
                    // Assigns a new list instead of mutating the old one, so the StateFlow sees a
                    // changed value and emits.
                    viewModel._messages.value = viewModel._messages.value + value
                    // Bump unread badge for chat tab when the user is off the chat tab
                    // and the message wasn't authored by us (we never badge our own sends).
                    // PTT-audio messages are excluded — they're audio traffic, not
                    // chat content.
                    val onChatTab = viewModel.isChatTabActive
                    if (!onChatTab && !value.isPTT && value.userId != viewModel.currentUserId) {
                        viewModel._unreadChatCount.value++
                    }
                }
    }
}

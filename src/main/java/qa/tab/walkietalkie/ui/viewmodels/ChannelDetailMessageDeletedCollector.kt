/*
 * Removes a deleted message by id from the view model's message list when the event is for this
 * channel. An unknown id leaves the contents unchanged.
 */
package qa.tab.walkietalkie.ui.viewmodels

import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.socket.AppSocket

internal class ChannelDetailMessageDeletedCollector(private val viewModel: ChannelDetailViewModel) : FlowCollector<AppSocket.MessageDeletedEvent> {
    override suspend fun emit(value: AppSocket.MessageDeletedEvent) {
                if (value.channelId == viewModel.channelId) {
                    viewModel._messages.value = viewModel._messages.value.filterNot { it.id == value.messageId }
                }
    }
}

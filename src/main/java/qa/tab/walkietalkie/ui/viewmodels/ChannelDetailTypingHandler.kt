/*
 * Keeps the view model's typing usernames in step with typing events for this channel. The name is
 * added when isTyping is true and removed when it is false.
 */
package qa.tab.walkietalkie.ui.viewmodels

import qa.tab.walkietalkie.data.socket.AppSocket

internal class ChannelDetailTypingHandler(private val viewModel: ChannelDetailViewModel) : suspend (AppSocket.TypingEvent) -> Unit {
    override suspend fun invoke(event: AppSocket.TypingEvent) {
                if (event.channelId == viewModel.channelId) {
                    viewModel._typingUsers.value =
                        if (event.isTyping) viewModel._typingUsers.value + event.username
                        else viewModel._typingUsers.value - event.username
                }
    }
}

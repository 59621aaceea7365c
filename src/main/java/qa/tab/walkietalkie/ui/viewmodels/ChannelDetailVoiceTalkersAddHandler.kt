/*
 * When a voice event is for this channel, adds the talker to the active-talker map, keyed by user
 * id with the username as value. A repeat event overwrites that entry.
 */
package qa.tab.walkietalkie.ui.viewmodels

import qa.tab.walkietalkie.data.socket.AppSocket

internal class ChannelDetailVoiceTalkersAddHandler(private val viewModel: ChannelDetailViewModel) : suspend (AppSocket.VoiceEvent) -> Unit {
    override suspend fun invoke(event: AppSocket.VoiceEvent) {
                if (event.channelId == viewModel.channelId) {
                    viewModel._activeTalkers.value = viewModel._activeTalkers.value + (event.userId to event.username)
                }
    }
}

/*
 * When a voice event is for this channel, removes that user id from the active-talker map. An id
 * that is not present changes nothing.
 */
package qa.tab.walkietalkie.ui.viewmodels

import qa.tab.walkietalkie.data.socket.AppSocket

internal class ChannelDetailVoiceTalkersRemoveHandler(private val viewModel: ChannelDetailViewModel) : suspend (AppSocket.VoiceEvent) -> Unit {
    override suspend fun invoke(event: AppSocket.VoiceEvent) {
                if (event.channelId == viewModel.channelId) {
                    viewModel._activeTalkers.value = viewModel._activeTalkers.value - event.userId
                }
    }
}

/*
 * Handles a server force-stop for the channel this view model shows. It removes the target user
 * from the active-talker map. When the target is the current user, it also stops local recording
 * and capture and plays the end tone.
 */
package qa.tab.walkietalkie.ui.viewmodels

import android.util.Log
import qa.tab.walkietalkie.data.audio.PTTSounds
import qa.tab.walkietalkie.data.socket.AppSocket

internal class ChannelDetailForcedStopHandler(private val viewModel: ChannelDetailViewModel) : suspend (AppSocket.VoiceForcedStop) -> Unit {
    override suspend fun invoke(stop: AppSocket.VoiceForcedStop) {
                if (stop.channelId == viewModel.channelId) {
                    // Removing by user id leaves the map unchanged if that user was not listed as
                    // talking.
                    viewModel._activeTalkers.value = viewModel._activeTalkers.value - stop.targetUserId
                    if (stop.targetUserId == viewModel.currentUserId) {
                        // Kill the local capture loop immediately.
                        Log.i("WTPtt", "force-stop received; killing capture")
                        // The recording is dropped with the capture, so the release uploads nothing.
                        viewModel.app.liveAudio.stopPcmRecording()
                        viewModel.app.liveAudio.stopCapture()
                        PTTSounds.playEnd(viewModel.app)
                    }
                }
    }
}

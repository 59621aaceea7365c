package qa.tab.walkietalkie.ui.viewmodels

import android.util.Log
import qa.tab.walkietalkie.data.audio.PTTSounds
import qa.tab.walkietalkie.data.socket.AppSocket

internal class ChannelDetailVoiceBlockedHandler(private val viewModel: ChannelDetailViewModel) : suspend (AppSocket.VoiceBlocked) -> Unit {
    override suspend fun invoke(blocked: AppSocket.VoiceBlocked) {
                // The server blocked our voice — kill local capture now.
                if (blocked.channelId == viewModel.channelId) {
                    Log.i("WTPtt", "voice-blocked: ${blocked.reason} — killing local capture")
                    // Capture stops whatever the reason; only the two mute-related reasons below
                    // also trigger a reload.
                    // The recording is dropped with the capture, so the release uploads nothing.
                    viewModel.app.liveAudio.stopPcmRecording()
                    viewModel.app.liveAudio.stopCapture()
                    PTTSounds.playEnd(viewModel.app)
                    // Mute state changed server-side; reload the channel.
                    if (blocked.reason == "temp-muted" || blocked.reason == "voice-ban-update") viewModel.load()
                }
    }
}

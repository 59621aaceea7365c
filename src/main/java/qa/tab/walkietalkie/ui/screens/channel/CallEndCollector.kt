package qa.tab.walkietalkie.ui.screens.channel

import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.models.CallEndEvent

/** Stops audio and closes the screen when the call on this channel ends. */
internal class CallEndCollector(
    private val channelId: Int,
    private val liveAudio: LiveAudioEngine,
    private val onDismiss: () -> Unit
) : FlowCollector<CallEndEvent> {
    override suspend fun emit(value: CallEndEvent) {
        if (value.channelId != channelId) return
        // A stop failure is ignored, so the chunk callback is still cleared and the screen still
        // closes.
        try { liveAudio.stopCapture() } catch (_: Exception) {}
        liveAudio.setOnChunk(null)
        onDismiss()
    }
}

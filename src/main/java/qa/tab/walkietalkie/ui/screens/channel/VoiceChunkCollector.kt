/*
 * Takes socket voice data, keeps only chunks for this channel that come from other users, and
 * passes each one to the audio engine.
 */
package qa.tab.walkietalkie.ui.screens.channel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.socket.AppSocket

/** Schedules voice chunks of this channel for playback, skipping the current user's own audio. */
internal class VoiceChunkCollector(
    private val channelId: Int,
    private val currentUserId: Int,
    private val liveAudio: LiveAudioEngine
) : FlowCollector<AppSocket.VoiceDataEvent> {
    override suspend fun emit(value: AppSocket.VoiceDataEvent) {
        if (value.channelId != channelId) return
        if (value.userId == currentUserId) return
        // A failing chunk is only logged, so the exception does not end collection and later
        // chunks are still handled.
        try { liveAudio.scheduleChunk(value.audioData) } catch (e: Exception) { Log.w("CallScreen", "scheduleChunk failed", e) }
    }
}

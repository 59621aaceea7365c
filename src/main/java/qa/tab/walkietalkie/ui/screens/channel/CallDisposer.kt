/*
 * Ends a call when its Compose DisposableEffect is disposed: it stops audio capture, clears the
 * chunk callback and emits a leave for the channel.
 */
package qa.tab.walkietalkie.ui.screens.channel

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult

import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.socket.AppSocket

class CallDisposer(
    private val liveAudio: LiveAudioEngine,
    private val socket: AppSocket,
    private val channelId: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // Failures are logged, not thrown, so the leave event still goes out even if stopping
        // capture fails.
        try {
            liveAudio.stopCapture()
        } catch (e: Exception) {
            Log.w("CallScreen", "dispose stopCapture failed", e)
        }
        liveAudio.setOnChunk(null)
        try {
            socket.emitCallLeave(channelId)
        } catch (e: Exception) {
            Log.w("CallScreen", "dispose emitCallLeave failed", e)
        }
    }
}

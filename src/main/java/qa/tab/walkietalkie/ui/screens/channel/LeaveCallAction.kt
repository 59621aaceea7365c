package qa.tab.walkietalkie.ui.screens.channel

import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.socket.AppSocket

/** Stops audio, tells the server the user left and closes the screen. */
internal fun LeaveCallAction(liveAudio: LiveAudioEngine, socket: AppSocket, channelId: Int, onDismiss: () -> Unit) {
    try { liveAudio.stopCapture() } catch (_: Exception) {}
    liveAudio.setOnChunk(null)
    // A failed leave notification is ignored, so audio is already stopped and the screen still
    // closes.
    try { socket.emitCallLeave(channelId) } catch (_: Exception) {}
    onDismiss()
}

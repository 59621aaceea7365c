package qa.tab.walkietalkie.ui.screens.channel

import qa.tab.walkietalkie.data.audio.LiveAudioEngine
import qa.tab.walkietalkie.data.socket.AppSocket

/** Stops audio, tells the server the user left and closes the screen. */
internal fun LeaveCallNestedAction(liveAudio: LiveAudioEngine, socket: AppSocket, channelId: Int, onDismiss: () -> Unit) {
    try { liveAudio.stopCapture() } catch (_: Exception) {}
    liveAudio.setOnChunk(null)
    // Audio stops before the server is told. An emit failure is ignored and the screen still
    // closes.
    try { socket.emitCallLeave(channelId) } catch (_: Exception) {}
    onDismiss()
}

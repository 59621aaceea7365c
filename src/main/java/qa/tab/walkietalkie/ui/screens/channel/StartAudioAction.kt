package qa.tab.walkietalkie.ui.screens.channel

import android.util.Log
import qa.tab.walkietalkie.data.audio.LiveAudioEngine

/** Prepares playback, starts group-call capture and routes audio to the speaker; each step fails independently. */
internal fun StartAudioAction(liveAudio: LiveAudioEngine) {
    // Each step has its own try, so a failed step is only logged and the later steps still run.
    try { liveAudio.preparePlayback() } catch (e: Exception) { Log.w("CallScreen", "preparePlayback failed", e) }
    try { liveAudio.startCapture(LiveAudioEngine.AudioMode.GROUP_CALL) } catch (e: Exception) { Log.w("CallScreen", "startCapture failed", e) }
    try { liveAudio.setSpeakerEnabled(true) } catch (e: Exception) { Log.w("CallScreen", "setSpeakerEnabled failed", e) }
}

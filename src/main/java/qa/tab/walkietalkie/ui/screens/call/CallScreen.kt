/*
 * Draws a full-screen call UI whose every part is driven by state flows exposed by CallManager.
 * The screen collects those flows and layers three things on a black box: a background that is
 * either remote video or a gradient, an optional self-view, and a column holding the name, status,
 * avatar and controls. The control row is chosen by the call state, and each button calls straight
 * back into CallManager. statusLine and endedText turn the state into text, and VideoRenderer ties
 * one SurfaceViewRenderer's setup and teardown to the composition lifecycle through a remembered
 * holder.
 */
package qa.tab.walkietalkie.ui.screens.call

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import qa.tab.walkietalkie.R
import qa.tab.walkietalkie.data.call.CallManager
import qa.tab.walkietalkie.data.call.CallState
import qa.tab.walkietalkie.ui.components.AvatarView
import qa.tab.walkietalkie.ui.theme.WTColor

/**
 * Direct audio / video call UI: shows the remote video surface during an active video call,
 * a local self-view, the status or timer from the call state, and the call controls.
 */
@Composable
fun CallScreen(callManager: CallManager) {
    // collectAsState without an initial value reads each flow's current value, and any later
    // emission recomposes the screen, so button handlers never update local UI state themselves.
    val state by callManager.state.collectAsState()
    val peer by callManager.peer.collectAsState()
    val isVideo by callManager.isVideo.collectAsState()
    val isMuted by callManager.isMuted.collectAsState()
    val isSpeaker by callManager.isSpeaker.collectAsState()
    val isCameraOn by callManager.isCameraOn.collectAsState()
    val duration by callManager.durationSec.collectAsState()
    val remoteTrack by callManager.remoteVideo.collectAsState()
    val localTrack by callManager.localVideo.collectAsState()
    // This one flag gates the remote video, hides the avatar during a video call and selects the
    // in-call control row.
    val active = state is CallState.Active
    BackHandler(enabled = true) { /* back presses are swallowed */ }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Both renderers need this context, so while it is null video never shows: the gradient
        // background is drawn and the self-view is hidden.
        val eglCtx = callManager.eglBaseContext
        // Background: live remote video once connected, else a themed gradient.
        if (active && isVideo && remoteTrack != null && eglCtx != null) {
            // The !! is required because remoteTrack is a delegated property and cannot be
            // smart-cast, even though the condition just above excludes null.
            VideoRenderer(track = remoteTrack!!, context = eglCtx, mirror = false, modifier = Modifier.fillMaxSize())
        } else {
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(WTColor.primary.copy(alpha = 0.55f), Color.Black))))
        }

        // Local self-view (small, top-end) when our camera is on.
        if (isVideo && isCameraOn && localTrack != null && eglCtx != null && (active || state is CallState.Connecting)) {
            // Box draws later children on top, so the self-view sits over the background, and it
            // is also shown while Connecting so the camera preview appears before the peer
            // answers.
            Box(
                Modifier.align(Alignment.TopEnd).padding(top = 64.dp, end = 16.dp).size(width = 110.dp, height = 160.dp)
                    .clip(RoundedCornerShape(14.dp)).border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
            ) {
                // The local preview is mirrored so the user sees themselves as in a mirror, while
                // the remote feed is drawn unmirrored.
                VideoRenderer(track = localTrack!!, context = eglCtx, mirror = true, modifier = Modifier.fillMaxSize())
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(28.dp))
            // While peer is null the name renders as an empty string rather than failing.
            Text(peer?.username.orEmpty(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text(statusLine(state, isVideo, duration), color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp, textAlign = TextAlign.Center)
            // This spacer and the one below both have weight 1f, so they split the leftover height
            // equally and centre the avatar between the header and the controls.
            Spacer(Modifier.weight(1f))

            // Avatar (only when not showing live video).
            if (!isVideo || !active) {
                // The avatar hides only for an active video call, so if the remote track is still
                // null at that point the gradient shows with no avatar.
                Box(
                    Modifier.size(140.dp).clip(CircleShape).border(2.dp, Color.White.copy(alpha = 0.25f), CircleShape)
                ) {
                    AvatarView(avatar = peer?.avatar, username = peer?.username.orEmpty(), size = 140.dp)
                }
            }
            Spacer(Modifier.weight(1f))

            // Ended and Idle fall through to the empty branch, so those states show only the name
            // and status text with no buttons.
            when (state) {
                is CallState.Incoming -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    CircleButton(Icons.Filled.Close, WTColor.error, stringResource(R.string.dcall_decline)) { callManager.reject() }
                    CircleButton(Icons.Filled.Call, WTColor.online, stringResource(R.string.dcall_accept)) { callManager.accept() }
                }
                is CallState.Outgoing, is CallState.Connecting -> CircleButton(Icons.Filled.CallEnd, WTColor.error, stringResource(R.string.dcall_cancel)) { callManager.end() }
                is CallState.Active -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        // ToggleButton shows its first icon when checked, so while muted the
                        // highlighted button shows MicOff and its label switches to the muted
                        // string.
                        ToggleButton(Icons.Filled.MicOff, Icons.Filled.Mic, isMuted, stringResource(if (isMuted) R.string.call_muted else R.string.call_mute)) { callManager.toggleMute() }
                        ToggleButton(Icons.AutoMirrored.Filled.VolumeUp, Icons.Filled.Hearing, isSpeaker, stringResource(R.string.call_speaker)) { callManager.toggleSpeaker() }
                        if (isVideo) {
                            // Checked is the inverse of isCameraOn, so the button is highlighted
                            // and shows VideocamOff while the camera is off.
                            ToggleButton(Icons.Filled.VideocamOff, Icons.Filled.Videocam, !isCameraOn, stringResource(R.string.dcall_camera)) { callManager.toggleCamera() }
                            // With the same icon for both states and checked fixed at false, this
                            // works as a plain action button that never highlights.
                            ToggleButton(Icons.Filled.Cameraswitch, Icons.Filled.Cameraswitch, false, stringResource(R.string.dcall_flip)) { callManager.switchCamera() }
                        }
                    }
                    Spacer(Modifier.height(28.dp))
                    CircleButton(Icons.Filled.CallEnd, WTColor.error, stringResource(R.string.call_end)) { callManager.end() }
                }
                else -> {}
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * This is composable only because stringResource needs a composition. For Active it formats whole
 * minutes and seconds: 125 s gives 2 and 5, so "02:05". Minutes do not roll into hours, so 3725 s
 * gives "62:05".
 */
@Composable
private fun statusLine(state: CallState, isVideo: Boolean, durationSec: Int): String = when (state) {
    is CallState.Outgoing -> stringResource(R.string.dcall_ringing)
    is CallState.Incoming -> if (isVideo) stringResource(R.string.dcall_incoming_video) else stringResource(R.string.dcall_incoming_audio)
    is CallState.Connecting -> stringResource(R.string.dcall_connecting)
    is CallState.Active -> "%02d:%02d".format(durationSec / 60, durationSec % 60)
    is CallState.Ended -> endedText(state.reason)
    is CallState.Idle -> ""
}

/**
 * Unrecognised reason strings, including an empty one, fall back to the generic ended text.
 */
@Composable
private fun endedText(reason: String): String = when (reason) {
    "busy" -> stringResource(R.string.dcall_ended_busy)
    "canceled" -> stringResource(R.string.dcall_ended_canceled)
    "declined" -> stringResource(R.string.dcall_ended_declined)
    "no_answer" -> stringResource(R.string.dcall_ended_no_answer)
    "failed" -> stringResource(R.string.dcall_ended_failed)
    "blocked" -> stringResource(R.string.dcall_err_blocked)
    "unavailable" -> stringResource(R.string.dcall_err_unavailable)
    "self" -> stringResource(R.string.dcall_err_self)
    "not_found" -> stringResource(R.string.dcall_err_not_found)
    "in_call" -> stringResource(R.string.dcall_err_in_call)
    else -> stringResource(R.string.dcall_ended)
}

/**
 * The label serves as both the icon's content description and the caption under the 72 dp circle,
 * so screen readers and sighted users get the same text.
 */
@Composable
private fun CircleButton(icon: ImageVector, container: Color, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape).background(container).clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { Icon(icon, contentDescription = label, modifier = Modifier.size(34.dp), tint = Color.White) }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
    }
}

/**
 * When checked, the button uses a solid white fill with a black onIcon. When unchecked, it uses a
 * translucent fill with a white offIcon.
 */
@Composable
private fun ToggleButton(onIcon: ImageVector, offIcon: ImageVector, checked: Boolean, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape)
                .background(if (checked) Color.White else Color.White.copy(alpha = 0.18f))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(if (checked) onIcon else offIcon, contentDescription = label, modifier = Modifier.size(26.dp), tint = if (checked) Color.Black else Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
    }
}

/** Embeds a WebRTC [SurfaceViewRenderer] for one [track]; attach on update, detach on release. */
@Composable
private fun VideoRenderer(track: VideoTrack, context: EglBase.Context, mirror: Boolean, modifier: Modifier = Modifier) {
    // remember keeps one holder across recompositions, so factory, update and onRelease all see
    // the same renderer reference.
    val holder = remember { RendererHolder() }
    // factory runs once per view, update runs after it and again whenever the arguments change,
    // and onRelease runs when the view leaves the composition. onRelease detaches the track before
    // releasing the renderer, then clears the reference.
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).also { r ->
                runCatching {
                    // Failures during setup are caught, so the view is still returned and stored
                    // in the holder even if initialisation throws.
                    r.init(context, null)
                    r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                    r.setEnableHardwareScaler(true)
                }
                // The holder keeps the renderer so onRelease can release it after the view is
                // gone.
                holder.renderer = r
            }
        },
        modifier = modifier,
        update = { r ->
            runCatching { r.setMirror(mirror) }
            holder.attach(track)
        },
        onRelease = {
            holder.detach()
            runCatching { holder.renderer?.release() }
            holder.renderer = null
        }
    )
}

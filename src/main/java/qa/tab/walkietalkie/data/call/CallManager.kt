package qa.tab.walkietalkie.data.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack
import qa.tab.walkietalkie.WalkieTalkieApp
import qa.tab.walkietalkie.data.socket.AppSocket
import qa.tab.walkietalkie.services.CallNotifications

/**
 * Holds call state, runs WebRTCManager, and reacts to [RtcSignalEvent]s from AppSocket.
 * Observers read [state] and the other flows to render the call screen.
 */
class CallManager(
    private val appContext: Context,
    private val socket: AppSocket,
) : WebRTCManager.Listener {
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    private val _peer = MutableStateFlow<CallPeer?>(null)
    val peer: StateFlow<CallPeer?> = _peer.asStateFlow()

    private val _isVideo = MutableStateFlow(false)
    val isVideo: StateFlow<Boolean> = _isVideo.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isSpeaker = MutableStateFlow(false)
    val isSpeaker: StateFlow<Boolean> = _isSpeaker.asStateFlow()

    private val _isCameraOn = MutableStateFlow(true)
    val isCameraOn: StateFlow<Boolean> = _isCameraOn.asStateFlow()

    private val _durationSec = MutableStateFlow(0)
    val durationSec: StateFlow<Int> = _durationSec.asStateFlow()

    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo.asStateFlow()

    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo.asStateFlow()

    /**
     * Every state change runs on the main dispatcher. Listener callbacks are re-posted here rather
     * than mutating state on the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var webRTC: WebRTCManager? = null
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private val pendingRemoteCandidates = mutableListOf<IceCandidate>()
    private var remoteDescriptionSet = false
    private var durationJob: Job? = null

    private var callId: String? = null
    private var isCaller: Boolean = false
    /** Set when an outgoing call is hung up before the server's ringing gave it an id. */
    private var cancelOnRinging = false
    private var ringtone: Ringtone? = null

    // Audio-session state saved and restored around a call.
    private var audioSessionActive = false
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeakerphone = false
    private var audioFocusRequest: AudioFocusRequest? = null
    private val audioManager: AudioManager
        get() = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * This is null whenever no call has built the media stack.
     */
    val eglBaseContext: EglBase.Context?
        get() = webRTC?.eglBase?.eglBaseContext

    init {
        // Signaling events are collected for the whole lifetime of the manager; a failing
        // event is logged and does not stop the collection.
        scope.launch {
            socket.rtcSignal.collect { event ->
                try {
                    handle(event)
                } catch (ex: Exception) {
                    Log.w(TAG, "handle($event) failed", ex)
                }
            }
        }
    }

    /**
     * Incoming, Outgoing, Connecting and Active count as in a call. Idle and Ended do not.
     */
    val inCall: Boolean get() = _state.value.let { it !is CallState.Idle && it !is CallState.Ended }

    // ---- Outbound (caller) ----

    fun startCall(username: String, video: Boolean) {
        // On the main thread, Main.immediate runs the block up to its first suspension at once.
        // The state is therefore Outgoing before startCall returns, and a second tap is refused.
        if (_state.value != CallState.Idle) return
        scope.launch {
            isCaller = true
            cancelOnRinging = false
            _isVideo.value = video
            _isCameraOn.value = video
            // Only the username is known at this point, so the peer has id 0 and no avatar.
            _peer.value = CallPeer(0, username, null)
            _state.value = CallState.Outgoing
            loadIceServers()
            // The socket may not be connected yet; wait for it before sending the invite.
            if (!awaitSocket()) {
                finish("failed")
                return@launch
            }
            // A call hung up while the servers loaded or the socket was awaited rings nobody.
            if (_state.value != CallState.Outgoing) return@launch
            socket.emitRtcCall(username, video)
        }
    }

    // ---- Inbound ----

    /** Prepares an incoming call announced by a push message. */
    fun prepareIncomingFromPush(callId: String, callerName: String, callerId: Int, video: Boolean) {
        if (_state.value != CallState.Idle) return
        this.callId = callId
        isCaller = false
        _isVideo.value = video
        _isCameraOn.value = video
        _peer.value = CallPeer(callerId, callerName, null)
        _state.value = CallState.Incoming
        // Ring only while the app is in the foreground.
        if (WalkieTalkieApp.instance.isForeground) startRingtone()
    }

    fun accept() {
        if (_state.value != CallState.Incoming) return
        val id = callId ?: return
        stopRingtone()
        CallNotifications.cancel(appContext)
        // Switch to the connecting state right away, before the async setup below.
        _state.value = CallState.Connecting
        scope.launch {
            loadIceServers()
            // A call ended while the servers loaded builds no media stack.
            if (_state.value != CallState.Connecting) return@launch
            // Build the media stack before waiting for the socket.
            buildWebRTC()
            // On timeout, finish also closes the media stack and audio session built just above.
            if (!awaitSocket()) { finish("failed"); return@launch }
            // A call whose media stack failed, or that was ended meanwhile, is not accepted.
            if (_state.value != CallState.Connecting) return@launch
            socket.emitRtcAccept(id)
            // The answer is created when the offer arrives.
        }
    }

    /**
     * Connects the socket if it dropped and waits until the connection is up, for at most
     * [timeoutMs]. Returns false on timeout.
     */
    private suspend fun awaitSocket(timeoutMs: Long = 12_000): Boolean {
        // Start a reconnect first. Then take the fast path if the socket is already up, without
        // starting a timeout.
        socket.reconnectIfNeeded()
        if (socket.isConnected.value) return true
        // This returns null on timeout, which becomes false. With the default, the wait gives up
        // after 12 s.
        return withTimeoutOrNull(timeoutMs) {
            socket.isConnected.first { it }
            true
        } ?: false
    }

    fun reject() {
        if (_state.value != CallState.Incoming) return
        // The server is told only when a call id is known. The local call ends either way.
        callId?.let {
            socket.reconnectIfNeeded()
            socket.emitRtcReject(it)
        }
        finish("declined")
    }

    /**
     * Declines a call from the incoming-call notification. If this invite is the current
     * incoming call, it is rejected the normal way; otherwise the server is told directly and
     * the ringtone and notification are cleared.
     */
    fun declineFromNotification(callId: String) {
        scope.launch {
            // The parameter shadows the field, so the field is read through this@CallManager.
            if (_state.value == CallState.Incoming && this@CallManager.callId == callId) {
                reject()
            } else {
                socket.reconnectIfNeeded()
                socket.emitRtcReject(callId)
                stopRingtone()
                CallNotifications.cancel(appContext)
            }
        }
    }

    fun end() {
        // Without an id the invite can't be canceled yet; the ringing that brings the id cancels it.
        if (callId == null && _state.value is CallState.Outgoing) cancelOnRinging = true
        callId?.let {
            // The socket may have dropped; reconnect so the cancel/end is sent.
            socket.reconnectIfNeeded()
            // A call still Outgoing has not been answered, so it is canceled. Any other state is
            // sent as ended.
            if (_state.value is CallState.Outgoing) socket.emitRtcCancel(it) else socket.emitRtcEnd(it)
        }
        finish("ended")
    }

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        webRTC?.setMuted(_isMuted.value)
    }

    fun toggleSpeaker() {
        _isSpeaker.value = !_isSpeaker.value
        applyAudioRoute()
    }

    fun toggleCamera() {
        if (!_isVideo.value) return
        _isCameraOn.value = !_isCameraOn.value
        webRTC?.setVideoEnabled(_isCameraOn.value)
    }

    fun switchCamera() {
        webRTC?.switchCamera()
    }

    // ---- Socket signal handling ----

    private suspend fun handle(event: RtcSignalEvent) {
        when (event) {
            is RtcSignalEvent.Incoming -> {
                // The same call may already be known (e.g. from a push, and maybe already accepted):
                // only refresh the peer.
                if (callId == event.callId) {
                    _peer.value = CallPeer(event.fromId, event.fromName, event.fromAvatar)
                    return
                }
                // Any state other than Idle means busy, including the 1.5 s Ended window. The new
                // invite is rejected and the current call is left alone.
                if (_state.value != CallState.Idle) {
                    socket.emitRtcReject(event.callId)
                    return
                }
                callId = event.callId
                isCaller = false
                _isVideo.value = event.video
                _isCameraOn.value = event.video
                _peer.value = CallPeer(event.fromId, event.fromName, event.fromAvatar)
                _state.value = CallState.Incoming
                // Ring only while the app is in the foreground.
                if (WalkieTalkieApp.instance.isForeground) startRingtone()
            }
            is RtcSignalEvent.Ringing -> when {
                callId == null && _state.value is CallState.Outgoing -> callId = event.callId
                // The ringing of a call hung up before its id came: that call is canceled now.
                cancelOnRinging -> {
                    cancelOnRinging = false
                    socket.emitRtcCancel(event.callId)
                }
            }
            is RtcSignalEvent.Accepted -> {
                // Only the caller reacts, and only from Outgoing. A duplicate Accepted finds
                // Connecting and is ignored, so the offer is sent once.
                if (event.callId != callId || !isCaller) return
                if (_state.value !is CallState.Outgoing) return
                _state.value = CallState.Connecting
                buildWebRTC()
                sendOffer()
            }
            is RtcSignalEvent.Rejected -> if (event.callId == callId) finish("declined")
            is RtcSignalEvent.Canceled -> if (event.callId == callId) finish("canceled")
            is RtcSignalEvent.Ended -> if (event.callId == callId) finish("ended")
            is RtcSignalEvent.Timeout -> if (event.callId == callId) finish("no_answer")
            is RtcSignalEvent.Busy -> if (event.callId == callId) finish("busy")
            is RtcSignalEvent.Offer -> {
                if (event.callId != callId || isCaller) return
                // Ignore a repeated offer once the remote description is set.
                if (remoteDescriptionSet) return
                // The callee builds webRTC in accept() before sending accept, so an offer that
                // arrives before that is dropped here.
                val rtc = webRTC ?: return
                try {
                    val offer = SessionDescription(SessionDescription.Type.OFFER, event.sdp)
                    rtc.setRemoteDescription(offer)
                    // Set the flag before flushing and answering, so a repeated offer is ignored
                    // even if a later step throws.
                    remoteDescriptionSet = true
                    flushPendingCandidates()
                    val answer = rtc.createAnswer()
                    socket.emitRtcAnswer(event.callId, answer.description)
                } catch (ex: Exception) {
                    Log.w(TAG, "offer handling failed", ex)
                    finish("failed")
                }
            }
            is RtcSignalEvent.Answer -> {
                if (event.callId != callId || !isCaller) return
                if (remoteDescriptionSet) return // ignore a repeated answer
                val rtc = webRTC ?: return
                try {
                    val answer = SessionDescription(SessionDescription.Type.ANSWER, event.sdp)
                    rtc.setRemoteDescription(answer)
                    remoteDescriptionSet = true
                    flushPendingCandidates()
                } catch (ex: Exception) {
                    Log.w(TAG, "answer handling failed", ex)
                    finish("failed")
                }
            }
            is RtcSignalEvent.Ice -> {
                if (event.callId != callId) return
                val candidate = IceCandidate(event.sdpMid, event.sdpMLineIndex, event.candidate)
                if (remoteDescriptionSet) webRTC?.addIceCandidate(candidate)
                else if (pendingRemoteCandidates.size < 64) pendingRemoteCandidates += candidate
            }
            is RtcSignalEvent.Error -> if (inCall) finish(event.code)
        }
    }

    // MARK: - Media

    private suspend fun sendOffer() {
        val rtc = webRTC ?: return
        val id = callId ?: return
        try {
            val offer = rtc.createOffer()
            socket.emitRtcOffer(id, offer.description)
            // onIceConnectionChange(CONNECTED) below is what flips the state to Active.
        } catch (ex: Exception) {
            Log.w(TAG, "createOffer failed", ex)
            finish("failed")
        }
    }

    private fun flushPendingCandidates() {
        pendingRemoteCandidates.forEach { webRTC?.addIceCandidate(it) }
        pendingRemoteCandidates.clear()
    }

    private fun buildWebRTC() {
        // This guard keeps the build to once per call. finish resets webRTC to null for the next
        // call.
        if (webRTC != null) return
        // Video calls default to the loudspeaker. Set the flag before startAudioSession,
        // which applies the audio route.
        _isSpeaker.value = _isVideo.value
        // The audio session starts before the manager is constructed. If construction throws,
        // finish stops the session again.
        startAudioSession()
        try {
            val manager = WebRTCManager(appContext, iceServers, _isVideo.value)
            manager.listener = this
            webRTC = manager
            _localVideo.value = manager.localVideoTrackForRender
        } catch (ex: Exception) {
            Log.e(TAG, "buildWebRTC failed", ex)
            finish("failed")
        }
    }

    private suspend fun loadIceServers() {
        // If the fetch fails, the call falls back to a single STUN server instead of failing.
        iceServers = try {
            WalkieTalkieApp.instance.apiClient.fetchIceServers()
        } catch (ex: Exception) {
            Log.w(TAG, "fetchIceServers failed, using public STUN", ex)
            listOf(
                PeerConnection.IceServer.builder("stun:stun.example:3478").createIceServer(),
            )
        }
    }

    private fun startDurationTimer() {
        _durationSec.value = 0
        // Cancel any earlier timer so only one ticks. The count is in whole seconds since Active,
        // and the first increment comes after 1 s.
        durationJob?.cancel()
        durationJob = scope.launch {
            while (true) {
                delay(1000)
                _durationSec.value += 1
            }
        }
    }

    private fun finish(reason: String) {
        // This makes finish idempotent. A remote Ended after a local end(), or the CLOSED callback
        // that close() can trigger, does nothing once the state is Ended or Idle.
        if (_state.value is CallState.Ended || _state.value == CallState.Idle) return
        durationJob?.cancel()
        durationJob = null
        stopRingtone()
        CallNotifications.cancel(appContext)
        try {
            webRTC?.close()
        } catch (ex: Exception) {
            Log.w(TAG, "webRTC close failed", ex)
        }
        webRTC = null
        _remoteVideo.value = null
        _localVideo.value = null
        pendingRemoteCandidates.clear()
        remoteDescriptionSet = false
        stopAudioSession()
        // Ended is published only after media, audio and the ringtone have been released.
        _state.value = CallState.Ended(reason)
        // With the id cleared, late signals for this call fail the callId checks in handle, and
        // local candidates still queued in onLocalIceCandidate are dropped.
        callId = null

        scope.launch {
            delay(1500)
            // Reset only if no newer call has taken over during the 1.5 s pause, that is, the
            // state is still Ended and no call id has been assigned since. Until then the state is
            // not Idle, so new invites are refused as busy and startCall is ignored.
            if (_state.value is CallState.Ended && callId == null) {
                _state.value = CallState.Idle
                _peer.value = null
                _isMuted.value = false
                _isSpeaker.value = false
                _isCameraOn.value = true
                _durationSec.value = 0
                isCaller = false
            }
        }
    }

    // ---- WebRTCManager.Listener ----

    override fun onLocalIceCandidate(candidate: IceCandidate) {
        scope.launch {
            // The id is read when the coroutine runs. Candidates produced after finish cleared it
            // are not sent.
            val id = callId ?: return@launch
            socket.emitRtcIce(id, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        scope.launch {
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED,
                -> {
                    // CONNECTED and COMPLETED can both arrive, and ICE can return to CONNECTED.
                    // The guard starts the timer only on the first transition to Active.
                    if (_state.value != CallState.Active) {
                        _state.value = CallState.Active
                        startDurationTimer()
                    }
                }
                // FAILED ends the call. DISCONNECTED falls through to else and is tolerated.
                PeerConnection.IceConnectionState.FAILED -> finish("failed")
                // After finish, inCall is false, so a CLOSED caused by close() is a no-op.
                PeerConnection.IceConnectionState.CLOSED ->
                    if (inCall) finish("ended")
                else -> Unit
            }
        }
    }

    override fun onRemoteVideoTrack(track: VideoTrack) {
        scope.launch { _remoteVideo.value = track }
    }

    // MARK: - Audio routing

    private fun hasBluetoothHeadset(am: AudioManager): Boolean = runCatching {
        // Only Bluetooth SCO outputs count. A query that throws is treated as no headset.
        am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
    }.getOrDefault(false)

    /**
     * Saves the current audio mode and speakerphone state, switches to MODE_IN_COMMUNICATION and
     * requests audio focus for voice communication. Guarded by a flag so start and stop stay balanced.
     */
    private fun startAudioSession() {
        if (audioSessionActive) return
        // The flag is set before the guarded block, so stopAudioSession still runs its restore
        // even if starting threw partway.
        audioSessionActive = true
        runCatching {
            savedAudioMode = audioManager.mode
            savedSpeakerphone = audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .build()
            audioFocusRequest = focus
            audioManager.requestAudioFocus(focus)
        }
        // This runs outside runCatching and after the mode switch, so the chosen route applies in
        // communication mode.
        applyAudioRoute()
    }

    /** Speaker on → loudspeaker; off → earpiece, or Bluetooth SCO when a headset is connected. */
    private fun applyAudioRoute() {
        runCatching {
            if (_isSpeaker.value) {
                // Drop Bluetooth SCO if it was routing, then force the loudspeaker.
                if (audioManager.isBluetoothScoOn) {
                    audioManager.setBluetoothScoOn(false)
                    audioManager.stopBluetoothSco()
                }
                audioManager.isSpeakerphoneOn = true
            } else {
                audioManager.isSpeakerphoneOn = false
                // SCO is started only when a headset is present and SCO is usable outside a phone
                // call. Otherwise audio stays on the earpiece.
                if (hasBluetoothHeadset(audioManager) && audioManager.isBluetoothScoAvailableOffCall) {
                    runCatching {
                        audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                    }
                }
            }
        }
    }

    /** Restores the saved mode and speakerphone state and abandons audio focus, once per call. */
    private fun stopAudioSession() {
        if (!audioSessionActive) return
        audioSessionActive = false
        runCatching {
            if (audioManager.isBluetoothScoOn) {
                audioManager.setBluetoothScoOn(false)
                audioManager.stopBluetoothSco()
            }
            // Restore the pre-call speakerphone state and mode from startAudioSession.
            audioManager.isSpeakerphoneOn = savedSpeakerphone
            audioManager.mode = savedAudioMode
            // Focus is released with the same request object that obtained it.
            audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        }
    }

    // MARK: - Ringtone

    private fun startRingtone() {
        runCatching {
            // Don't restart a ringtone that is already playing.
            if (ringtone?.isPlaying == true) return
            stopRingtone()
            // If the user's ringtone URI is null, the system default ringtone is used.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(appContext, uri)?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                // Looping is only available from API 28. Earlier versions play the ringtone once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            }
            ringtone?.play()
        }
    }

    private fun stopRingtone() {
        // stop() may throw. The reference is dropped regardless, so the next start creates a new
        // ringtone.
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    companion object {
        private const val TAG = "CallManager"
    }
}

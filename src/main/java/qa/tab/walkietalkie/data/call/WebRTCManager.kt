package qa.tab.walkietalkie.data.call

import android.content.Context
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One peer connection with the local microphone (and the front camera for a video call) on WebRTC.
 * Events of the connection reach [listener].
 */
class WebRTCManager(context: Context, iceServers: List<PeerConnection.IceServer>, isVideo: Boolean) {

    interface Listener {
        fun onLocalIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(state: PeerConnection.IceConnectionState)
        fun onRemoteVideoTrack(track: VideoTrack)
    }

    var listener: Listener? = null

    val eglBase: EglBase = EglBase.create()

    private val factory: PeerConnectionFactory
    private val peerConnection: PeerConnection
    private val audioTrack: AudioTrack
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null

    /** The camera picture, to show the user themself; null in a voice call. */
    val localVideoTrackForRender: VideoTrack? get() = videoTrack

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) { listener?.onLocalIceCandidate(candidate) }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) { listener?.onIceConnectionChange(state) }
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            (receiver.track() as? VideoTrack)?.let { listener?.onRemoteVideoTrack(it) }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        peerConnection = factory.createPeerConnection(config, observer) ?: error("no peer connection")
        audioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints()))
        peerConnection.addTrack(audioTrack, listOf("stream0"))
        if (isVideo) startCamera(context)
    }

    private fun startCamera(context: Context) {
        val enumerator = Camera2Enumerator(context)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: return
        val camera = enumerator.createCapturer(name, null)
        val helper = SurfaceTextureHelper.create("camera", eglBase.eglBaseContext)
        val source = factory.createVideoSource(false)
        camera.initialize(helper, context, source.capturerObserver)
        camera.startCapture(640, 480, 30)
        capturer = camera
        textureHelper = helper
        videoSource = source
        videoTrack = factory.createVideoTrack("video0", source).also { peerConnection.addTrack(it, listOf("stream0")) }
    }

    private open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    private suspend fun setLocal(sdp: SessionDescription) = suspendCancellableCoroutine { cont ->
        peerConnection.setLocalDescription(object : SdpAdapter() {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException("setLocalDescription: $error")) }
        }, sdp)
    }

    private suspend fun create(offer: Boolean): SessionDescription {
        val sdp = suspendCancellableCoroutine { cont ->
            val callback = object : SdpAdapter() {
                override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
                override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException("create sdp: $error")) }
            }
            if (offer) peerConnection.createOffer(callback, MediaConstraints()) else peerConnection.createAnswer(callback, MediaConstraints())
        }
        setLocal(sdp)
        return sdp
    }

    /** Makes the offer and sets it as the local description. */
    suspend fun createOffer(): SessionDescription = create(offer = true)

    /** Makes the answer to the remote offer and sets it as the local description. */
    suspend fun createAnswer(): SessionDescription = create(offer = false)

    suspend fun setRemoteDescription(sdp: SessionDescription) = suspendCancellableCoroutine { cont ->
        peerConnection.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException("setRemoteDescription: $error")) }
        }, sdp)
    }

    fun addIceCandidate(candidate: IceCandidate) {
        peerConnection.addIceCandidate(candidate)
    }

    fun setMuted(muted: Boolean) {
        audioTrack.setEnabled(!muted)
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoTrack?.setEnabled(enabled)
    }

    fun switchCamera() {
        capturer?.switchCamera(null)
    }

    fun close() {
        capturer?.let { runCatching { it.stopCapture() }; it.dispose() }
        textureHelper?.dispose()
        videoSource?.dispose()
        peerConnection.dispose()
        factory.dispose()
        eglBase.release()
    }
}

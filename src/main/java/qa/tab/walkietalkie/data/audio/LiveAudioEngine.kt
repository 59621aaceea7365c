package qa.tab.walkietalkie.data.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live voice as raw PCM (16 kHz, mono, 16-bit): the microphone is captured in chunks that go out base64-encoded
 * through [onChunk], and chunks from the socket are played as they come.
 */
class LiveAudioEngine(context: Context) {

    /** Push-to-talk uses the plain microphone; a group call uses the voice-communication path (echo cancelling). */
    enum class AudioMode { PTT, GROUP_CALL }

    val pcmSampleRate = 16000
    val pcmChannels = 1
    val pcmBitsPerSample = 16

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val chunkBytes = 2048 // 64 ms

    private val _isCapturing = MutableStateFlow(false)
    val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()

    /** Receives each captured chunk: the base64 PCM and its sequence number, counting from 1 for each capture. */
    @Volatile
    private var onChunk: ((String, Int) -> Unit)? = null

    fun setOnChunk(callback: ((String, Int) -> Unit)?) { onChunk = callback }

    private var recorder: AudioRecord? = null
    private var prewarmed: AudioRecord? = null
    private var captureThread: Thread? = null
    private val pcmLock = Any()
    private var pcmBuffer: ByteArrayOutputStream? = null
    private var track: AudioTrack? = null

    @SuppressLint("MissingPermission")
    private fun newRecorder(mode: AudioMode): AudioRecord? = try {
        val source = if (mode == AudioMode.GROUP_CALL) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC
        val min = AudioRecord.getMinBufferSize(pcmSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        AudioRecord(source, pcmSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, chunkBytes * 4))
            .takeIf { it.state == AudioRecord.STATE_INITIALIZED }
    } catch (e: Exception) {
        Log.w("LiveAudio", "AudioRecord unavailable", e)
        null
    }

    /** Makes the push-to-talk recorder ahead of the first press, so talking starts without delay. */
    @Synchronized fun preWarm() {
        if (prewarmed == null && recorder == null) prewarmed = newRecorder(AudioMode.PTT)
    }

    @Synchronized fun releasePrewarm() {
        prewarmed?.release()
        prewarmed = null
    }

    /** Starts capturing; false when the microphone can't be had. */
    @Synchronized fun startCapture(mode: AudioMode = AudioMode.PTT): Boolean {
        if (_isCapturing.value) return true
        val record = (if (mode == AudioMode.PTT) prewarmed else null) ?: newRecorder(mode) ?: return false
        if (record === prewarmed) prewarmed = null else releasePrewarm()
        try {
            record.startRecording()
        } catch (e: Exception) {
            Log.w("LiveAudio", "startRecording failed", e)
            record.release()
            return false
        }
        recorder = record
        _isCapturing.value = true
        captureThread = Thread({ captureLoop(record) }, "live-audio-capture").apply { start() }
        return true
    }

    private fun captureLoop(record: AudioRecord) {
        val buffer = ByteArray(chunkBytes)
        var seq = 0
        while (_isCapturing.value && recorder === record) {
            val read = record.read(buffer, 0, buffer.size)
            if (read <= 0) {
                if (read < 0) break
                continue
            }
            synchronized(pcmLock) { pcmBuffer?.write(buffer, 0, read) }
            seq += 1
            onChunk?.invoke(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP), seq)
        }
    }

    @Synchronized fun stopCapture() {
        val record = recorder ?: return
        _isCapturing.value = false
        recorder = null
        captureThread?.join(500)
        captureThread = null
        runCatching { record.stop() }
        record.release()
    }

    /** Keeps a copy of the captured PCM from now until [stopPcmRecording]. */
    fun startPcmRecording() {
        synchronized(pcmLock) { pcmBuffer = ByteArrayOutputStream() }
    }

    /** The PCM captured since [startPcmRecording], or null when none was being kept. */
    fun stopPcmRecording(): ByteArray? = synchronized(pcmLock) {
        val bytes = pcmBuffer?.toByteArray()
        pcmBuffer = null
        bytes
    }

    /** Makes the player for incoming voice; false when no audio output can be had. */
    @Synchronized fun preparePlayback(): Boolean {
        if (track != null) return true
        return try {
            val min = AudioTrack.getMinBufferSize(pcmSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(pcmSampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(min, chunkBytes * 8))
                .build()
            true
        } catch (e: Exception) {
            Log.w("LiveAudio", "AudioTrack unavailable", e)
            false
        }
    }

    @Synchronized fun startPlayback(): Boolean {
        if (!preparePlayback()) return false
        val t = track ?: return false
        return try {
            if (t.playState != AudioTrack.PLAYSTATE_PLAYING) t.play()
            true
        } catch (e: Exception) {
            Log.w("LiveAudio", "play failed", e)
            false
        }
    }

    /** Plays one base64 PCM chunk from the socket; called off the main thread, it prepares playback when needed. */
    fun scheduleChunk(audioData: String) {
        val pcm = try { Base64.decode(audioData, Base64.DEFAULT) } catch (e: IllegalArgumentException) { return }
        if (!startPlayback()) return
        track?.write(pcm, 0, pcm.size)
    }

    fun setSpeakerEnabled(enabled: Boolean) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = enabled
    }
}

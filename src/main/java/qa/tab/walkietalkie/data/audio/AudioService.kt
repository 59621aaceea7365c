/*
 * Records voice notes with MediaRecorder into temp files in the cache directory, and plays remote
 * audio with MediaPlayer, one recorder and one player at a time. startRecording and stopRecording
 * pair up: start sets the recorder, file and start time and launches a one-second ticker for
 * recordingDuration; stop clears them and hands back the file. play first stops any current
 * playback, and the player's listeners clear state only when their player is still the current
 * one. State reaches the UI through StateFlows.
 */
package qa.tab.walkietalkie.data.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Chat voice notes (recorded as m4a) and playback of the server's voice files. */
class AudioService(private val context: Context) {

    /**
     * Runs on the Main dispatcher under a SupervisorJob. The only coroutine here is the duration
     * ticker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /** Whole seconds recorded so far, while recording. */
    private val _recordingDuration = MutableStateFlow(0)
    val recordingDuration: StateFlow<Int> = _recordingDuration.asStateFlow()

    /** The id of the message or recording playing now. */
    private val _currentlyPlayingId = MutableStateFlow<Int?>(null)
    val currentlyPlayingId: StateFlow<Int?> = _currentlyPlayingId.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /**
     * Measured on the elapsedRealtime clock, so wall-clock changes don't affect durations.
     */
    private var recordingStartedAt = 0L
    private var ticker: Job? = null
    private var player: MediaPlayer? = null

    fun startRecording() {
        // A second start while recording does nothing, so the first recording stays intact.
        if (_isRecording.value) return
        val file = File.createTempFile("voice-", ".m4a", context.cacheDir)
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // AAC at 44.1 kHz and 64 kbps inside an MPEG-4 container, which matches the .m4a temp
            // file.
            mr.setAudioSamplingRate(44100)
            mr.setAudioEncodingBitRate(64000)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            Log.w("AudioService", "recording failed to start", e)
            // On any setup failure the recorder is released and the temp file deleted. State is
            // untouched, so isRecording stays false.
            mr.release()
            file.delete()
            return
        }
        recorder = mr
        recordingFile = file
        recordingStartedAt = SystemClock.elapsedRealtime()
        _recordingDuration.value = 0
        _isRecording.value = true
        ticker = scope.launch {
            while (isActive) {
                delay(1000)
                // Computed from the start time rather than by counting ticks, so a late tick still
                // shows the true whole seconds: 2.7 s elapsed shows 2.
                _recordingDuration.value = ((SystemClock.elapsedRealtime() - recordingStartedAt) / 1000).toInt()
            }
        }
    }

    /** Stops the voice note: its file and length in seconds, or null when nothing was being recorded. */
    fun stopRecording(): Pair<File, Double>? {
        val mr = recorder ?: return null
        val file = recordingFile ?: return null
        // Keeps fractions, so 3500 ms gives 3.5.
        val seconds = (SystemClock.elapsedRealtime() - recordingStartedAt) / 1000.0
        ticker?.cancel()
        // State is cleared before stop(), so even a throwing stop leaves the service ready for a
        // new recording.
        recorder = null
        recordingFile = null
        _isRecording.value = false
        return try {
            mr.stop()
            file to seconds
        } catch (e: RuntimeException) {
            // stop() throws when no audio was captured at all.
            Log.w("AudioService", "recording failed", e)
            file.delete()
            null
        } finally {
            // Runs on both the success and failure paths, so the recorder is always released.
            mr.release()
        }
    }

    /** Plays a voice file from the server; currentlyPlayingId holds [id] until it ends or is stopped. */
    fun play(url: String, id: Int) {
        // Any earlier player is released and currentlyPlayingId cleared before the new one takes
        // over.
        stopPlayback()
        val mp = MediaPlayer()
        player = mp
        _currentlyPlayingId.value = id
        try {
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            mp.setDataSource(url)
            mp.setOnPreparedListener { it.start() }
            // The identity check keeps a callback from an already replaced player from stopping
            // the new one.
            mp.setOnCompletionListener { if (player === it) stopPlayback() }
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            mp.setOnErrorListener { p, _, _ -> if (player === p) stopPlayback(); true }
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w("AudioService", "playback failed", e)
            stopPlayback()
        }
    }

    fun stopPlayback() {
        val mp = player ?: return
        player = null
        // isPlaying can throw in some player states, so stopping is guarded, while release still
        // always runs.
        runCatching { if (mp.isPlaying) mp.stop() }
        mp.release()
        _currentlyPlayingId.value = null
    }

    /** A short double tone: something failed (e.g. talking was refused). */
    fun playFailureDouble() = PTTSounds.playFailure()
}

package qa.tab.walkietalkie.data.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.PI
import kotlin.math.sin

/** The push-to-talk beeps, made in code (the app ships no sound files). */
object PTTSounds {
    private const val RATE = 16000

    /** A rising beep when talking starts. */
    fun playStart(context: Context) = play(listOf(880.0 to 70, 1320.0 to 70))

    /** A falling beep when talking ends. */
    fun playEnd(context: Context) = play(listOf(1320.0 to 70, 880.0 to 70))

    /** Two low beeps with a pause between: something failed. */
    internal fun playFailure() = play(listOf(330.0 to 120, 0.0 to 80, 330.0 to 120))

    /** Plays tones of (frequency in Hz, length in ms) one after another; 0 Hz is silence. */
    private fun play(tones: List<Pair<Double, Int>>) {
        try {
            val samples = tones.flatMap { (hz, ms) -> List(RATE * ms / 1000) { i -> (sin(2 * PI * hz * i / RATE) * 0.3 * Short.MAX_VALUE).toInt().toShort() } }
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build()
            track.write(samples.toShortArray(), 0, samples.size)
            track.setNotificationMarkerPosition(samples.size)
            track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(t: AudioTrack) { t.release() }
                override fun onPeriodicNotification(t: AudioTrack) {}
            })
            track.play()
        } catch (e: Exception) {
            Log.w("PTTSounds", "tone failed", e)
        }
    }
}

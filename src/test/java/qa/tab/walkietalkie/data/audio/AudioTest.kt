/*
 * These tests exercise the audio layer on Robolectric's audio shadows: live capture and playback
 * in LiveAudioEngine, the WAV header from WavWriter, and voice notes and file playback in
 * AudioService. The shadows stand for the microphone, the speaker and the media player. The main
 * looper's clock is advanced by hand wherever a timer drives the state. tearDown clears the
 * microphone source and the AudioTrack listeners, so one test's audio doesn't reach the next.
 */
package qa.tab.walkietalkie.data.audio

import android.app.Application
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioTest {

    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.resetTest()
    }

    @Test
    fun captureSendsNumberedBase64ChunksAndKeepsThePcmInBetween() {
        // The host's microphone: bytes counting up, a little at a time.
        var next = 0
        // Each read sleeps 5 ms and then fills the requested range with a byte counter that keeps
        // rising across reads. Every captured byte is therefore predictable.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (next++).toByte()
                return sizeInBytes
            }
        })
        val engine = LiveAudioEngine(context)
        // A synchronized list, because the chunk callback and the polling loop below can touch it
        // from different threads.
        val chunks = Collections.synchronizedList(mutableListOf<Pair<String, Int>>())
        engine.setOnChunk { data, seq -> chunks.add(data to seq) }

        assertTrue(engine.startCapture())
        engine.startPcmRecording()
        // Busy-waits until at least three chunks have been sent.
        while (chunks.size < 3) Thread.sleep(5)
        val kept = engine.stopPcmRecording()!!
        engine.stopCapture()

        assertEquals(false, engine.isCapturing.value)
        val seqs = chunks.map { it.second }
        // Sequence numbers must start at 1 and rise by one with no gaps. For example, four chunks
        // must be numbered 1, 2, 3, 4.
        assertEquals((1..seqs.size).toList(), seqs)
        val sent = ByteArrayOutputStream().apply { chunks.forEach { write(Base64.decode(it.first, Base64.DEFAULT)) } }.toByteArray()
        assertTrue(kept.isNotEmpty())
        // Only the first kept.size bytes are compared. Chunks can go on being sent after the PCM
        // recording stops, so the kept PCM must equal the start of the sent stream.
        assertArrayEquals(kept, sent.copyOf(kept.size))
        // A second stop with no recording running returns null.
        assertEquals(null, engine.stopPcmRecording())
    }

    @Test
    fun aScheduledChunkIsPlayedAsDecodedPcm() {
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.write(data) }
        // 640 bytes of the values 0 to 99, repeated.
        val pcm = ByteArray(640) { (it % 100).toByte() }

        // The assertion right after this call expects the decoded bytes to reach the AudioTrack
        // before scheduleChunk returns.
        LiveAudioEngine(context).scheduleChunk(Base64.encodeToString(pcm, Base64.NO_WRAP))

        assertArrayEquals(pcm, played.toByteArray())
    }

    @Test
    fun wavWriterWritesAValidHeaderBeforeTheData() {
        val pcm = ByteArray(100) { it.toByte() }
        val file = File.createTempFile("test", ".wav")
        WavWriter.write(pcm, file, 16000, 1, 16)

        val bytes = file.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size counts everything after its own 8-byte header: 36 more header bytes plus
        // the data, here 136.
        assertEquals(36 + pcm.size, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(1, header.getShort(20).toInt()) // PCM
        assertEquals(1, header.getShort(22).toInt()) // channels
        assertEquals(16000, header.getInt(24))
        // 16000 samples × 1 channel × 16 bits / 8 gives 32000 bytes per second.
        assertEquals(32000, header.getInt(28)) // bytes per second
        // 1 channel × 16 bits / 8 gives 2 bytes per frame.
        assertEquals(2, header.getShort(32).toInt()) // block align
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(pcm.size, header.getInt(40))
        // The PCM follows the 44-byte header unchanged.
        assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
    }

    @Test
    fun aVoiceNoteRecordsToAFileWithItsDuration() {
        val audio = AudioService(context)
        audio.startRecording()
        assertEquals(true, audio.isRecording.value)
        // Advances the main looper's clock by 2.5 s. The duration counter shows whole seconds, so
        // it reads 2.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(2, audio.recordingDuration.value)

        val (file, seconds) = audio.stopRecording()!!
        assertEquals(false, audio.isRecording.value)
        assertTrue(file.exists())
        // The returned length is 2.5 s, the time that passed on the looper's clock.
        assertEquals(2.5, seconds, 0.01)
        assertEquals(null, audio.stopRecording())
    }

    @Test
    fun playingAServerFileMarksItUntilItEnds() {
        val url = "http://127.0.0.1:1/uploads/a.m4a"
        // The shadow player treats this URL as media lasting 1000 ms, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        val audio = AudioService(context)

        audio.play(url, 7)
        assertEquals(7, audio.currentlyPlayingId.value)
        // 1500 ms is past the end of the media, so the completion clears the playing id.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals(null, audio.currentlyPlayingId.value)
    }
}

package qa.tab.walkietalkie.data.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes raw PCM as a WAV file (RIFF header, then the samples as they are). */
object WavWriter {
    fun write(pcm: ByteArray, file: File, sampleRate: Int, channels: Int, bitsPerSample: Int) {
        val blockAlign = channels * bitsPerSample / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1) // PCM
            putShort(channels.toShort()); putInt(sampleRate); putInt(sampleRate * blockAlign)
            putShort(blockAlign.toShort()); putShort(bitsPerSample.toShort())
            put("data".toByteArray()); putInt(pcm.size)
        }
        file.outputStream().use { it.write(header.array()); it.write(pcm) }
    }
}

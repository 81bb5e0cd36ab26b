/*
 * Records three seconds of mono 16-bit microphone audio into an in-memory WAV image and reports
 * progress while it does so. record writes the header first, appends each batch that AudioRecord
 * reads and writes the file only after the microphone is released. Callbacks get fresh Recorders
 * without a file; only the returned one carries it.
 */
package technology.timbres.appadr.feature

import android.media.AudioFormat.CHANNEL_IN_MONO
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A recording's progress (0 to 100) and, once complete, its WAV file. Each step is a new Recorder,
 * so one that has been handed on never changes.
 */
class Recorder(val progress: Float, private val audioFile: File? = null) {

    fun giveAudioFileIfExists(): File? = audioFile

    companion object {
        const val SAMPLE_RATE = 44100
        /**
         * 3 s at 44100 Hz is 132300 samples, so there are 264600 data bytes and the file is 264644
         * bytes.
         */
        const val SAMPLES = SAMPLE_RATE * 3

        /** Records SAMPLES mono 16-bit samples from the microphone into [file] as a WAV file. */
        fun record(file: File, onProgress: (Recorder) -> Unit): Recorder {
            val wav = ByteBuffer.allocate(44 + 2 * SAMPLES).order(ByteOrder.LITTLE_ENDIAN)
            // This is the 44-byte header. The RIFF size is the file size minus 8, then come format
            // 1 (PCM), one channel, a byte rate of 88200 (2 × 44100), a block align of 2 and 16
            // bits per sample.
            wav.put("RIFF".toByteArray()).putInt(36 + 2 * SAMPLES).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(2 * SAMPLE_RATE)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * SAMPLES)

            val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN_MONO, ENCODING_PCM_16BIT)
            val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, bufferSize)
            // getMinBufferSize counts bytes, and each short sample takes two of them.
            val buffer = ShortArray(bufferSize / 2)
            audioRecord.startRecording()
            try {
                var recorded = 0
                while (recorded < SAMPLES) {
                    // The last read is capped at the samples still missing, so the ByteBuffer
                    // never overflows.
                    val read = audioRecord.read(buffer, 0, minOf(buffer.size, SAMPLES - recorded))
                    if (read < 0) {
                        throw IOException("Recording failed with error $read")
                    }
                    for (i in 0 until read) {
                        wav.putShort(buffer[i])
                    }
                    recorded += read
                    // For example, after 2048 of 132300 samples progress is about 1.55, and the
                    // last step is exactly 100.
                    onProgress(Recorder(100f * recorded / SAMPLES))
                }
            } finally {
                // This also runs when a read fails, so the microphone is always released, and no
                // file is written in that case.
                audioRecord.stop()
                audioRecord.release()
            }
            file.writeBytes(wav.array())
            return Recorder(100f, file)
        }
    }
}

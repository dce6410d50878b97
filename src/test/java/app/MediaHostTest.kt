/*
 * Exercises AudioExporter and MediaUtils against the host's media classes. The first test writes a
 * 0.5 s stereo WAV and expects it to open as one raw PCM track whose first sample is the data
 * right after the header. The second muxes ten tiny AAC samples, trims the file at 0.45 s and
 * reads back each kept sample's first byte, time and flags.
 */
package app

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import app.audio2.AudioExporter
import app.audio2.MediaUtils
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Inputs

/** The host's media classes through the app's own code: a WAV read, and a muxed file read back. */
@RunWith(RobolectricTestRunner::class)
class MediaHostTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun wavOpensAsRawTrackWithItsSamples() {
        val wav = Inputs.wav(File(context.filesDir, "tone.wav"), 22050, 2, 0.5, 440.0)
        assertEquals("audio/raw", MediaUtils.getAudioMimeType(context, wav.path))
        val extractor = MediaUtils.extractor(context, wav.path, "x")
        val format = MediaUtils.firstAudioTrack(extractor)!!
        assertEquals(22050, format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getInteger(MediaFormat.KEY_PCM_ENCODING))
        // 0.5 s at 22050 Hz is reported as 500000 µs.
        assertEquals(500_000L, format.getLong(MediaFormat.KEY_DURATION))
        val buffer = ByteBuffer.allocate(65536)
        val size = extractor.readSampleData(buffer, 0)
        // Inputs.wav writes a 44-byte header, so the first sample must equal the file's bytes that
        // follow it.
        assertArrayEquals(wav.readBytes().copyOfRange(44, 44 + size), ByteArray(size).also { buffer.get(it) })
        extractor.advance()
        // The second sample starts 1024 frames in, 1024 × 1000000 / 22050 = 46439 µs, so the first
        // sample held 1024 frames.
        assertEquals(1024 * 1_000_000L / 22050, extractor.sampleTime)
        extractor.release()
    }

    @Test
    fun muxedFileReadsBackAndTrimCopiesSamplesTimesAndFlags() {
        val source = File(context.filesDir, "aac.m4a")
        val muxer = MediaMuxer(source.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val track = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1))
        muxer.start()
        val info = MediaCodec.BufferInfo()
        for (i in 0 until 10) {
            // A sample every 100 ms, flagged as a key frame at i = 0, 3, 6 and 9, with i as its
            // first byte so each can be told apart when read back.
            info.set(0, 3, i * 100_000L, if (i % 3 == 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(track, ByteBuffer.wrap(byteArrayOf(i.toByte(), 7, 9)), info)
        }
        muxer.stop()
        muxer.release()
        val trimmed = File(context.filesDir, "trimmed.m4a")
        // The 0.45 s trim keeps the samples at 0 to 400000 µs, five of the ten.
        assertEquals(true, AudioExporter.trimAacFile(context, source.path, trimmed.path, 0.45))

        val extractor = MediaExtractor()
        extractor.setDataSource(trimmed.path)
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME))
        extractor.selectTrack(0)
        val buffer = ByteBuffer.allocate(16)
        val read = ArrayList<String>()
        while (extractor.readSampleData(buffer, 0) >= 0) {
            // Recorded as firstByte@timeUs/flags, where flag 1 is the key-frame flag.
            read.add("${buffer.get(0)}@${extractor.sampleTime}/${extractor.sampleFlags}")
            extractor.advance()
        }
        // Samples 0 and 3 keep their key-frame flag, the others keep none.
        assertEquals(listOf("0@0/1", "1@100000/0", "2@200000/0", "3@300000/1", "4@400000/0"), read)

        // A trim that ends before the first sample writes nothing: false, and no file is left.
        val empty = File(context.filesDir, "empty.m4a")
        assertEquals(false, AudioExporter.trimAacFile(context, source.path, empty.path, 1e-7))
        assertEquals(false, empty.exists())
    }
}

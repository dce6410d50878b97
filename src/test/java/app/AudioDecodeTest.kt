package app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Dart
import start.Inputs

@RunWith(RobolectricTestRunner::class)
class AudioDecodeTest {
    /**
     * Printed lines are dropped; the tests read only the envelopes that come back.
     */
    private val dart = Dart {}
    private val files = RuntimeEnvironment.getApplication().filesDir

    @Before
    fun launch() = dart.launch()

    /**
     * Index 0 of the envelope is "success" or "error"; index 1 holds the result on success and the
     * error code on failure, which is why errorsHaveTheirCodes reads [1].
     */
    private fun call(method: String, arguments: Map<String, Any?>) = dart.call("cleverjazz/audio_decode", method, arguments)!!

    /**
     * The answered "seconds" must equal the sample count over 16000, so every decode is checked to
     * be 16 kHz mono.
     */
    private fun decoded(arguments: Map<String, Any?>): FloatArray {
        val answer = call("decode", arguments)[1] as Map<*, *>
        val bytes = ByteBuffer.wrap(File(answer["path"] as String).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(bytes.remaining() / 4) { bytes.float }.also {
            assertEquals(it.size / 16000.0, answer["seconds"] as Double, 1e-9)
        }
    }

    @Test
    fun decodesTo16kMonoAndExports() {
        val stereo = Inputs.wav(File(files, "stereo.wav"), 44100, 2, 3.0, 440.0)
        // 3 s at 44.1 kHz resamples to 3 × 16000 = 48000 samples, give or take 2 for resampling at
        // the ends.
        assertEquals(48000.0, decoded(mapOf("path" to stereo.path)).size.toDouble(), 2.0)
        val mono = Inputs.wav(File(files, "mono.wav"), 16000, 1, 2.0, 220.0)
        // maxSeconds 1.0 cuts the 2 s file to exactly 16000 samples.
        assertEquals(16000, decoded(mapOf("path" to mono.path, "maxSeconds" to 1.0)).size)
        // A limit past the end decodes all of it.
        assertEquals(32000, decoded(mapOf("path" to mono.path, "maxSeconds" to 5.0)).size)

        val out = File(files, "out/stereo.m4a")
        // The 3 s source is exported with maxSeconds 2.0, so the AAC track read back should last
        // about 2 s, within 50 ms.
        assertEquals(listOf("success", out.path), call("exportAudio", mapOf("path" to stereo.path, "outPath" to out.path, "maxSeconds" to 2.0)))
        val extractor = MediaExtractor().apply { setDataSource(out.path) }
        val format = extractor.getTrackFormat(0)
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, format.getString(MediaFormat.KEY_MIME))
        assertEquals(2.0, format.getLong(MediaFormat.KEY_DURATION) / 1e6, 0.05)
    }

    @Test
    fun channelsAreAveraged() {
        // Left at half scale, right silent.
        val wav = Inputs.wav(File(files, "left.wav"), 8000, 2, 1.0) { _, channel -> if (channel == 0) 16384 else 0 }
        val samples = decoded(mapOf("path" to wav.path))
        assertEquals(16000.0, samples.size.toDouble(), 2.0)
        // Left at 16384 / 32768 = 0.5 and right at 0 average to 0.25; sample 8000 is half a second
        // in, clear of any ramp at the start.
        assertEquals(0.25, samples[8000].toDouble(), 0.001)
    }

    @Test
    fun errorsHaveTheirCodes() {
        // A missing path, or an export with no outPath, is bad_args rather than a decode failure.
        assertEquals("bad_args", call("decode", emptyMap())[1])
        assertEquals("bad_args", call("exportAudio", mapOf("path" to "x.wav"))[1])
        val broken = File(files, "broken.wav").apply { writeText("RIFF but nothing else") }
        assertEquals("decode_failed", call("decode", mapOf("path" to broken.path))[1])
        assertEquals("export_failed", call("exportAudio", mapOf("path" to broken.path, "outPath" to "$files/x.m4a"))[1])
        assertEquals("decode_failed", call("decode", mapOf("path" to "$files/missing.wav"))[1])

        // Muxes an MP4 with one video track holding a one-byte key-frame sample, so the file opens
        // but has no audio track.
        val video = File(files, "video.mp4")
        val muxer = MediaMuxer(video.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64))
        muxer.start()
        muxer.writeSampleData(0, ByteBuffer.wrap(byteArrayOf(1)), MediaCodec.BufferInfo().apply { set(0, 1, 0, 1) })
        muxer.stop()
        muxer.release()
        assertEquals("no_audio", call("decode", mapOf("path" to video.path))[1])
        assertEquals("no_audio", call("exportAudio", mapOf("path" to video.path, "outPath" to "$files/y.m4a"))[1])
        // A refused export must not leave an output file behind.
        assertTrue(!File(files, "y.m4a").exists())
    }
}

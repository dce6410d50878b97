/*
 * Tests offline audio mixing. renderAudio on "take_video" mixes WAV sources with start offsets and
 * volumes into a 48 kHz stereo AAC file, with an optional enhance step. renderMixToFile,
 * LoudnessMeter and GainEnvelope are also checked directly. left() reads an encoded file back
 * through MediaExtractor as floats of its first channel. level() measures one frequency's
 * amplitude with the Goertzel recurrence, so a tone's level can be checked in a time window while
 * other tones play.
 */
package app.media

import android.media.MediaExtractor
import android.media.MediaFormat
import app.audio.renderMixToFile
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import mixer.AudioSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.standin.StandInHost
import start.Dart
import start.Inputs

@RunWith(RobolectricTestRunner::class)
class RenderAudioTest {
    private val files = RuntimeEnvironment.getApplication().filesDir

    /** The left channel of an encoded file (the host's codec keeps 16-bit PCM), with its format. */
    private fun left(path: String): Pair<MediaFormat, FloatArray> {
        val extractor = MediaExtractor().apply { setDataSource(path) }
        val format = extractor.getTrackFormat(0)
        extractor.selectTrack(0)
        val samples = ArrayList<Float>()
        val buffer = ByteBuffer.allocate(1 shl 16).order(ByteOrder.nativeOrder())
        while (extractor.readSampleData(buffer, 0) >= 0) {
            val shorts = buffer.asShortBuffer()
            // The samples are interleaved stereo, so one short is kept and the next skipped; each
            // kept short is divided by 32767 to give a float.
            while (shorts.remaining() >= 2) samples.add(shorts.get() / 32767f).also { shorts.get() }
            extractor.advance()
        }
        return format to samples.toFloatArray()
    }

    /** The amplitude of [hz] in 48 kHz samples from [from] to [to] seconds. */
    private fun level(samples: FloatArray, hz: Double, from: Double, to: Double): Double {
        // k = 2·cos(2π·hz/48000) tunes the recurrence to hz. The final magnitude is divided by the
        // sample count and doubled, which turns it into the sine's amplitude: a sine of amplitude
        // 0.5 reads about 0.5.
        val k = 2 * cos(2 * PI * hz / 48000)
        var s1 = 0.0
        var s2 = 0.0
        // The window is counted in 48 kHz samples, so it only fits output at that rate, which the
        // mix test asserts.
        val range = (from * 48000).toInt() until (to * 48000).toInt()
        for (i in range) {
            val s = samples[i] + k * s1 - s2
            s2 = s1
            s1 = s
        }
        return sqrt(s1 * s1 + s2 * s2 - k * s1 * s2) / range.count() * 2
    }

    private fun sources(): List<Map<String, Any>> = listOf(
        mapOf("path" to Inputs.wav(File(files, "band.wav"), 44100, 2, 3.0, 440.0).path),
        mapOf("path" to Inputs.wav(File(files, "horn.wav"), 22050, 1, 2.0, 660.0).path, "at" to 1.0, "volume" to 0.5, "instrument" to true))

    @Test
    fun mixesTheSourcesAsAsked() {
        val dart = Dart {}
        dart.launch()
        val out = "$files/mix/out.m4a"
        assertEquals(listOf("success", out), dart.call("take_video", "renderAudio", mapOf("sources" to sources(), "outPath" to out, "duration" to 3.0)))
        val (format, mix) = left(out)
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, format.getString(MediaFormat.KEY_MIME))
        assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        assertEquals(3.0 * 48000, mix.size.toDouble(), 1024.0)
        // Before 1 s only the band plays, so its 440 Hz tone reads 0.5 and the horn's 660 Hz is
        // absent. After 1 s the horn reads 0.25, half the band's level, as its 0.5 volume asks.
        assertEquals(0.5, level(mix, 440.0, 0.1, 0.9), 0.02)
        assertTrue(level(mix, 660.0, 0.1, 0.9) < 0.01)
        assertEquals(0.25, level(mix, 660.0, 1.1, 2.9), 0.02)
        assertEquals(0.5, level(mix, 440.0, 1.1, 2.9), 0.02)

        val loud = "$files/mix/loud.m4a"
        dart.call("take_video", "renderAudio", mapOf("sources" to sources(), "outPath" to loud, "duration" to 3.0, "enhance" to true))
        val enhanced = left(loud).second
        // The enhanced mix's overall gain is estimated as the band tone's level relative to the
        // 0.5 it had unenhanced.
        val gain = level(enhanced, 440.0, 0.1, 0.9) / 0.5
        assertTrue(gain in 0.2..0.8)
        // The horn is levelled on its own before the whole mix is.
        assertTrue(level(enhanced, 660.0, 1.5, 2.9) / gain < 0.2)

        // An empty source list answers "INVALID_ARGS", and an unreadable source answers
        // "RENDER_FAILED".
        assertEquals("INVALID_ARGS", dart.call("take_video", "renderAudio", mapOf("sources" to emptyList<Any>(), "outPath" to loud, "duration" to 3.0))!![1])
        assertEquals("RENDER_FAILED", dart.call("take_video", "renderAudio", mapOf("sources" to listOf(mapOf("path" to "$files/none.wav")), "outPath" to loud, "duration" to 3.0))!![1])
    }

    @Test
    fun theLimiterHoldsPeaksUnderItsThreshold() {
        // No harness is launched here, so StandInHost is set up on the application before
        // rendering directly.
        StandInHost.setUp(RuntimeEnvironment.getApplication())
        val loud = Inputs.wav(File(files, "loud.wav"), 48000, 1, 1.0, 100.0)
        // The source is given a gain of 12, so the mix goes far over full scale unless the limiter
        // holds it.
        renderMixToFile(arrayListOf(AudioSource(loud.path, 0.0, 12f, false)), "$files/limited.m4a", 0.0, false)
        val limited = left("$files/limited.m4a").second
        assertEquals(1.0 * 48000, limited.size.toDouble(), 1024.0)
        // Peaks stay at or under 0.9 but above 0.85, so the limiter holds the signal close to its
        // threshold without crushing it.
        assertTrue(limited.maxOf { abs(it) } <= 0.9f)
        assertTrue(limited.maxOf { abs(it) } > 0.85f)
    }

    @Test
    fun loudnessGainBringsGatedBlocksToTheTarget() {
        val meter = LoudnessMeter()
        // A new meter that has seen nothing gives unity gain.
        assertEquals(1f, meter.loudnessGain)
        // Half a second of silence, which the gate leaves out, then a level with an RMS of 0.3.
        meter.process(FloatArray(48000), 24000)
        meter.process(FloatArray(96000) { 0.3f }, 48000)
        // The silent blocks are gated out, so only the block with an RMS of 0.3 counts, which
        // gives a gain of 0.5.
        assertEquals(0.5f, meter.loudnessGain, 0.001f)
        val envelope = mixer.GainEnvelope()
        repeat(48000) { envelope.gainFor(0.4f, 0.4f) }
        // After a second of 0.4 input the envelope settles at 0.25, while a fresh envelope fed
        // silence answers 1.
        assertEquals(0.25f, envelope.gainFor(0.4f, 0.4f), 0.001f)
        assertEquals(1f, mixer.GainEnvelope().gainFor(0f, 0f))
    }
}

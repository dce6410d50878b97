/*
 * Tests the stems plugin on "cleverjazz/stems". It decodes sources to 44.1 kHz stereo 16-bit WAV
 * stems, opens several stems together, and plays them mixed with per-stem gains, a master volume,
 * pause and position. level() writes a WAV holding one constant value through Inputs, and stem()
 * decodes it and checks the header of the file that comes back. Playback output is captured from
 * Robolectric's ShadowAudioTrack listener as floats in native byte order.
 */
package app

import android.media.AudioTrack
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
import org.robolectric.shadows.ShadowAudioTrack
import start.Dart
import start.Inputs

@RunWith(RobolectricTestRunner::class)
class StemsTest {
    private val dart = Dart {}
    private val files = RuntimeEnvironment.getApplication().filesDir

    @Before
    fun launch() = dart.launch()

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = dart.call("cleverjazz/stems", method, arguments)!!

    /** A 16-bit WAV holding one level on every channel. */
    private fun level(name: String, rate: Int, channels: Int, seconds: Double, value: Short) =
        Inputs.wav(File(files, name), rate, channels, seconds) { _, _ -> value }

    private fun stem(source: File): String {
        val answer = call("decodeStereo", mapOf("path" to source.path))[1] as Map<*, *>
        // The header offsets are those of the 44-byte WAV header: 22 holds the channel count, 24
        // the sample rate, and 40 the data size, which must equal the file size minus 44.
        val wav = ByteBuffer.wrap(File(answer["path"] as String).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44100, wav.getInt(24))
        assertEquals(2.toShort(), wav.getShort(22))
        assertEquals(wav.capacity() - 44, wav.getInt(40))
        assertEquals(true, answer["hasAudio"])
        return answer["path"] as String
    }

    @Test
    fun decodesToStereoStems() {
        val low = stem(level("low.wav", 22050, 1, 1.0, 8192))
        val high = stem(level("high.wav", 48000, 2, 0.5, 16384))
        // One mono second at 22050 Hz becomes 44100 stereo frames of 4 bytes each, plus the
        // 44-byte header; the tolerance allows 8 frames either way.
        assertEquals(44100 * 4 + 44.0, File(low).length().toDouble(), 8.0 * 4)
        // open answers a frame count. Here it equals the frames of the 0.5-second stem, (bytes −
        // 44) / 4, not those of the 1-second one.
        assertEquals(mapOf("frames" to (File(high).length() - 44) / 4), call("open", mapOf("paths" to listOf(low, high)))[1])
        assertEquals("bad_args", call("decodeStereo")[1])
        assertTrue((call("totalMemory")[1] as Long) > 0)
        assertTrue((call("freeBytes", mapOf("path" to files.path))[1] as Long) > 0)
    }

    @Test
    fun playsTheStemsMixedAndTellsItsPosition() {
        // play before any stems are open answers "play_failed".
        assertEquals("play_failed", call("play")[1])
        val a = stem(level("a.wav", 44100, 2, 2.0, 8192))
        val b = stem(level("b.wav", 44100, 1, 2.0, 16384))
        val played = ArrayList<Float>()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, bytes: ByteArray, _ ->
            val floats = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer()
            // The listener is called off the test thread, so every access to the list is
            // synchronized.
            synchronized(played) { while (floats.hasRemaining()) played.add(floats.get()) }
        }
        call("open", mapOf("paths" to listOf(a, b)))
        call("setVolume", mapOf("volume" to 0.8))
        call("play", mapOf("seconds" to 0.5, "gains" to listOf(1.0, 0.5)))
        dart.idle(400)
        val moving = call("position")[1] as Map<*, *>
        assertEquals(true, moving["playing"])
        // Playback started at 0.5 s and ran for 400 ms of idle, so the position must be past 0.6
        // s.
        assertTrue(moving.toString(), moving["seconds"] as Double > 0.6)
        // 0.25 + 0.5 × 0.5, at 0.8.
        assertEquals(0.4f, synchronized(played) { played[1000] }, 0.001f)
        call("pause")
        val paused = call("position")[1] as Map<*, *>
        dart.idle(200)
        // While paused, the position does not move across idle time.
        assertEquals(paused, call("position")[1])
        assertEquals(false, paused["playing"])
        call("play", mapOf("seconds" to 5.0))
        // Starting at 5.0 s, past the end of the 2-second stems, leaves the position at 2.0 and
        // playback stopped.
        assertEquals(mapOf("seconds" to 2.0, "playing" to false), call("position")[1])
        call("close")
    }
}

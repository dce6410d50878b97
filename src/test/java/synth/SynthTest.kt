/*
 * Tests a synth plugin in two ways. The first is end to end: each AudioTrack write is captured
 * through Robolectric's ShadowAudioTrack listener, read as native-order floats, and measured per
 * frequency with a Goertzel filter. The second drives SynthEngine directly, in 512-sample blocks
 * at 44.1 kHz, to check ramp, delay, hold, decay and silence timing sample by sample.
 */
package synth

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import start.Dart

@RunWith(RobolectricTestRunner::class)
class SynthTest {
    /** The level of [hz] in [samples] at 44.1 kHz (Goertzel). */
    private fun level(samples: FloatArray, hz: Double): Double {
        // k is the Goertzel coefficient; the loop is the filter's two-term recurrence over every
        // sample.
        val k = 2 * cos(2 * PI * hz / 44100)
        var s1 = 0.0
        var s2 = 0.0
        for (x in samples) {
            val s = x + k * s1 - s2
            s2 = s1
            s1 = s
        }
        // This is the magnitude of the final filter state, scaled by 2/N so that a steady sinusoid
        // reads roughly as its own amplitude.
        return sqrt(s1 * s1 + s2 * s2 - k * s1 * s2) / samples.size * 2
    }

    @Test
    fun voicesAndStrikesReachTheAudioTrack() {
        val played = ArrayList<Float>()
        // The listener may run on the render thread while the test reads, so played is guarded by
        // its own lock here and in window.
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, bytes: ByteArray, _ ->
            val floats = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer()
            synchronized(played) { while (floats.hasRemaining()) played.add(floats.get()) }
        }
        val dart = Dart {}
        dart.launch()
        val plugin = dart.activity.flutterEngine.plugins.get(PartialSynthPlugin::class.java) as PartialSynthPlugin
        fun call(method: String, arguments: Any? = null) = dart.call("partial_synth", method, arguments)!![1]
        fun window(from: Int, to: Int) = synchronized(played) { played.subList(from, to).toFloatArray() }
        // Whether the render thread ends within [millis] of real time, which a loaded machine may stretch.
        fun stopsWithin(millis: Long): Boolean {
            val end = System.nanoTime() + millis * 1_000_000L
            while (plugin.threadRunning && System.nanoTime() < end) dart.idle(20)
            return !plugin.threadRunning
        }

        call("setVoice", mapOf("frequencies" to listOf(220, 440, 660), "amplitudes" to listOf(0.3, 0.2, 0.1)))
        assertEquals(true, call("hold", mapOf("on" to true)))
        dart.idle(500)
        // Samples 8192 to 16384 are used, skipping the first 8192 (about 186 ms), so the start-up
        // ramp is over. Each partial is expected at about 0.9 of its set amplitude, and no energy
        // at 300 Hz.
        val voice = window(8192, 16384)
        assertEquals(0.27, level(voice, 220.0), 0.03)
        assertEquals(0.18, level(voice, 440.0), 0.03)
        assertEquals(0.09, level(voice, 660.0), 0.03)
        assertTrue(level(voice, 300.0) < 0.01)

        // Once the voice fades and hold is off, the render thread must end by itself.
        call("stopAll", mapOf("fade" to 0.01))
        call("hold", mapOf("on" to false))
        assertTrue(stopsWithin(3000))
        call("strike", mapOf("partials" to listOf(880, 0.5, 0.01, 0.05, 0.0)))
        // The count is taken before the strike's samples are written, so the window starts with
        // its sound.
        val start = synchronized(played) { played.size }
        assertTrue(stopsWithin(3000))
        assertTrue(level(window(start, start + 2048), 880.0) > 0.2)

        call("setVoice", mapOf("frequencies" to listOf(330), "amplitudes" to listOf(0.2)))
        // Setting a voice alone starts the render thread, without hold. Both releaseVoice and
        // dispose must then let it end.
        assertTrue(plugin.threadRunning)
        call("releaseVoice")
        assertTrue(stopsWithin(3000))
        call("setVoice", mapOf("frequencies" to listOf(330), "amplitudes" to listOf(0.2)))
        call("dispose")
        assertTrue(stopsWithin(3000))
    }

    @Test
    fun rampsHoldsDelaysAndDecay() {
        val engine = SynthEngine(44100.0)
        val block = FloatArray(512)
        engine.setPartials(doubleArrayOf(441.0), doubleArrayOf(0.5))
        engine.render(block)
        val sustained = engine.partials[0]
        // The 25 ms ramp: part of the way after one block, all of it after a second.
        assertTrue(sustained.amplitude in 0.1f..0.4f)
        repeat(100) { engine.render(block) }
        assertEquals(0.5f, sustained.amplitude, 0.001f)

        engine.strikePartial(882.0, 0.4f, 0.01, 0.02, 0.02)
        // The struck partial is expected in slot 32, apart from the sustained voice in slot 0.
        val struck = engine.partials[32]
        engine.render(block)
        // 20 ms of delay: 882 samples, so one block passes in silence.
        assertEquals(0f, struck.amplitude)
        engine.render(block)
        // The hold of 441 samples rises in even steps to the amplitude, then the release decays.
        assertEquals(441 - 142, struck.holdCount)
        assertEquals(0.4f * 142 / 441, struck.amplitude, 0.001f)
        // Three more blocks finish the 299 hold samples and are well into the release.
        repeat(3) { engine.render(block) }
        assertTrue(struck.amplitude < 0.4f * 0.3f)
        repeat(100) { engine.render(block) }
        assertTrue(!struck.active)

        // Empty arrays release the sustained partial. Once every partial is inactive, render must
        // fill the block with exact zeros.
        engine.setPartials(doubleArrayOf(), doubleArrayOf())
        repeat(200) { engine.render(block) }
        assertTrue(!sustained.active)
        assertEquals(0f, block.maxOf { abs(it) })
    }
}

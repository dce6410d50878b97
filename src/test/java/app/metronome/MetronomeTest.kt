/*
 * Records every line the harness logs and drives the "metronome_engine" channel through plain
 * beats, plans with tracks and a tempo ramp, and microphone input. sent() picks the logged calls
 * the plugin made to Dart for one method and parses their arguments. The tests use it to check
 * that beats, slots, tempo changes and input chunks arrive in order and stop after stop() or
 * stopInput().
 */
package app.metronome

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Dart

/** The metronome plugin as the registrant attaches it, driven over its channel. */
@RunWith(RobolectricTestRunner::class)
class MetronomeTest {
    private val lines = ArrayList<String>()
    /**
     * The harness may log from other threads, so the line list is only touched inside synchronized
     * blocks.
     */
    private val dart = Dart { synchronized(lines) { lines.add(it) } }

    @Before
    fun launch() = dart.launch()

    private fun call(method: String, arguments: Any? = null) = dart.call("metronome_engine", method, arguments)!!

    private fun sent(method: String) = synchronized(lines) {
        lines.filter { it.startsWith("dart metronome_engine $method ") }
            .map { Dart.parse(it.substringAfter("$method ")) as Map<*, *> }
    }

    /**
     * Three click layers at 44.1 kHz; start answers false until they are set.
     */
    private val clicks = mapOf("layers" to listOf(floatArrayOf(0.2f, 0.1f), floatArrayOf(0.5f, 0.2f), floatArrayOf(0.9f, 0.4f)), "sampleRate" to 44100)

    @Test
    fun beatsReachDartInOrderUntilStopped() {
        assertEquals(false, call("start", mapOf("bpm" to 240, "beats" to 4))[1])
        assertEquals(true, call("setClicks", clicks)[1])
        assertEquals(true, call("start", mapOf("bpm" to 240, "beats" to 4, "session" to 5))[1])
        dart.idle(1700)
        call("stop")
        dart.idle(300)
        val beats = sent("onBeat")
        assertTrue(beats.toString(), beats.size >= 4)
        // With 4 beats to the bar, the i-th beat must be beat i % 4 of bar i / 4, and each one
        // carries the session it was started with.
        beats.forEachIndexed { i, beat -> assertEquals(mapOf("beat" to i % 4, "bar" to i / 4, "session" to 5), beat) }
        val count = beats.size
        dart.idle(500)
        // No beats arrive after stop, even with more idle time.
        assertEquals(count, sent("onBeat").size)
        assertTrue((call("clockMicros")[1] as Number).toLong() > 0)
    }

    @Test
    fun planSlotsAndTempoChangesReachDart() {
        call("setClicks", clicks)
        val plan = mapOf("bpm" to 240, "beats" to listOf(mapOf("at" to listOf(0, 0.5)), mapOf("at" to listOf(0))),
            "tracks" to listOf(mapOf("pulses" to 3), mapOf("pulses" to 1, "on" to false)))
        assertEquals(true, call("startPlan", mapOf("plan" to plan, "session" to 2))[1])
        dart.idle(900)
        // The ramp raises the tempo from 240 by 20 every bar toward 300, so the first onTempo
        // reports 260.
        call("updatePlan", mapOf("plan" to plan + ("ramp" to mapOf("start" to 240, "target" to 300, "every" to 1, "step" to 20))))
        dart.idle(1200)
        call("stop")
        val slots = sent("onSlot")
        assertTrue(slots.any { it["track"] == 0 && it["slot"] == 1 && it["beat"] == 0 })
        // Track 0 carries the beat steps, so the 0.5 offset of the first beat shows as slot 1. The
        // 3-pulse track is track 1 and sends beats 0, 1 and 2 in bar 0, and the switched-off track
        // 2 sends nothing.
        assertEquals(setOf(0, 1, 2), slots.filter { it["track"] == 1 && it["bar"] == 0 }.map { it["beat"] }.toSet())
        assertTrue(slots.none { it["track"] == 2 })
        val tempos = sent("onTempo")
        assertTrue(tempos.toString(), tempos.isNotEmpty())
        assertEquals(260.0, tempos[0]["bpm"])
    }

    @Test
    fun microphoneChunksReachDartWhileInputIsOn() {
        // Without microphone permission startInput answers null; once permission is granted it
        // answers a status map.
        assertEquals(null, call("startInput")[1])
        dart.answerPermissions(true, listOf(android.Manifest.permission.RECORD_AUDIO))
        val status = call("startInput")[1] as Map<*, *>
        assertEquals("builtIn", status["route"])
        dart.idle(200)
        call("stopInput")
        dart.idle(100)
        val chunks = sent("onInput")
        assertTrue(chunks.isNotEmpty())
        assertEquals((status["rate"] as Double).toInt(), chunks[0]["rate"])
        // Each chunk holds a fiftieth of the sample rate, so 20 ms of samples.
        assertEquals(((status["rate"] as Double) / 50).toInt(), (chunks[0]["samples"] as FloatArray).size)
        dart.idle(200)
        // No chunks arrive after stopInput.
        assertEquals(chunks.size, sent("onInput").size)
    }
}

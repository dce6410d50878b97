/*
 * Checks the metronome's plan rules. PlanUtils.parsePattern clamps and filters a plan map, and
 * diffPatterns names which parts of two plans differ as bit flags. AudioPlayer's event queue sends
 * due events to Dart and holds later ones, and renderBlock lays out beats, steps, track layers and
 * the count-in bar across bars. The tick test runs on a launched harness and reads the lines it
 * logs; the bar test builds an AudioPlayer directly and reads its queue arrays.
 */
package app.metronome

import android.os.SystemClock
import app.audio.PlanUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Dart

/** The rules the metronome rests on: reading and comparing plans, the event ring, bars and slots. */
@RunWith(RobolectricTestRunner::class)
class PlanRulesTest {
    @Test
    fun parsingClampsAndFiltersAndComparingNamesTheParts() {
        val plan = PlanUtils.parsePattern(mapOf(
            "bpm" to 5000, "countIn" to 2,
            "beats" to listOf(mapOf("at" to listOf(0, 0.5, 0.25, 1.0), "level" to listOf(9, 0), "sound" to listOf(70, 3))),
            "gap" to mapOf("play" to 3, "mute" to 0), "silent" to mapOf("every" to 4, "beats" to 2),
            "ramp" to mapOf("target" to 2000, "end" to 7),
            "tracks" to listOf(mapOf("pulses" to 40, "firstLevel" to 1, "on" to false)),
            "clave" to mapOf("cycle" to 8, "hits" to listOf(0, 3, 9), "stepsPerBeat" to 4)))
        // A bpm of 5000 is clamped to 1000.
        assertEquals(1000.0, plan.bpm, 0.0)
        assertEquals(1, plan.beats)
        assertEquals(2, plan.stepsPerBeat[0])
        // Of the offsets 0, 0.5, 0.25 and 1.0, only 0 and 0.5 remain as steps.
        assertEquals(0.5, plan.stepOffsets[1], 0.0)
        assertArrayEquals(intArrayOf(3, 0), plan.stepVelocities.copyOf(2))
        // A level of 9 is clamped to 3, and a sound of 70 becomes −1 while 3 is kept.
        assertArrayEquals(intArrayOf(-1, 3), plan.stepSounds.copyOf(2))
        // A gap with zero mute bars leaves gapPlayBars at 0.
        assertEquals(0, plan.gapPlayBars)
        assertEquals(4, plan.fadeCycleBars)
        assertEquals(2, plan.fadeAfterBeats)
        assertEquals(1000.0, plan.rampStart, 0.0)
        assertEquals(1000.0, plan.rampEnd, 0.0)
        // Without a start the ramp begins at the clamped bpm, the 2000 target is clamped to 1000,
        // and an end mode of 7 becomes 2.
        assertEquals(2, plan.rampEndMode)
        // 40 pulses are clamped to 16.
        assertEquals(16, plan.layerDivisions[0])
        assertEquals(false, plan.layerEnabled[0])
        // In a cycle of 8 steps, hits 0 and 3 are marked and 9, outside the cycle, is dropped.
        assertEquals(listOf(true, false, false, true, false, false, false, false), plan.inputSteps.take(8))
        assertEquals(4, plan.inputStepsPerBeat)

        val base = mapOf("beats" to listOf(mapOf("at" to listOf(0))), "tracks" to listOf(mapOf("pulses" to 2)))
        val a = PlanUtils.parsePattern(base)
        // A tempo change alone gives 0. The flags are 1 for beats, 2 for the gap, 4 for silent
        // bars, 8 for the ramp, 0x10 for tracks and 0x20 for the clave.
        assertEquals(0, PlanUtils.diffPatterns(a, PlanUtils.parsePattern(base + ("bpm" to 90))))
        assertEquals(1, PlanUtils.diffPatterns(a, PlanUtils.parsePattern(base + ("beats" to listOf(mapOf("at" to listOf(0, 0.5)))))))
        assertEquals(2, PlanUtils.diffPatterns(a, PlanUtils.parsePattern(base + ("gap" to mapOf("play" to 1, "mute" to 1)))))
        assertEquals(4 or 8, PlanUtils.diffPatterns(a, PlanUtils.parsePattern(base + mapOf("silent" to mapOf("every" to 2), "ramp" to emptyMap<String, Any>()))))
        assertEquals(0x10, PlanUtils.diffPatterns(a, PlanUtils.parsePattern(base + ("tracks" to listOf(mapOf("pulses" to 3))))))
        assertEquals(0x20, PlanUtils.diffPatterns(a, PlanUtils.parsePattern(base + ("clave" to mapOf("hits" to listOf(1))))))
    }

    @Test
    fun theTickSendsDueEventsInOrderAndWaitsForTheRest() {
        val lines = ArrayList<String>()
        val dart = Dart { lines.add(it) }
        dart.launch()
        val player = dart.activity.flutterEngine.plugins.get(AudioPlayer::class.java) as AudioPlayer
        val now = SystemClock.uptimeMillis()
        // The session id is stamped on every event sent.
        player.sessionId = 4
        player.enqueueEvent(0, 2, 1, now, 0, 0, 0, false, 0L, 0.0)
        player.enqueueEvent(1, 3, 1, now, 2, 1, 3, true, 77L, 0.0)
        // The third event is due 500 ms later, so the first tick sends only the first two.
        player.enqueueEvent(2, 0, 2, now + 500, 0, 0, 0, false, 0L, 150.0)
        player.tickRunnable.run()
        val sent = { lines.map { line -> line.split(" ", limit = 4).let { it[2] to Dart.parse(it[3]) } } }
        assertEquals(listOf(
            "onBeat" to mapOf("beat" to 2, "bar" to 1, "session" to 4),
            "onSlot" to mapOf("track" to 2, "bar" to 1, "beat" to 3, "slot" to 1, "level" to 3, "audible" to true,
                "micros" to 77, "session" to 4)), sent())
        dart.idle(600)
        assertEquals("onTempo" to mapOf("bpm" to 150.0, "bar" to 2, "session" to 4), sent()[2])
        // Once every event is sent, the queue head meets its tail.
        assertEquals(player.queueHead, player.queueTail)
    }

    @Test
    fun stepsLayersAndTheCountInFollowTheBar() {
        val player = AudioPlayer()
        player.clickLayers = listOf(floatArrayOf(1f))
        player.plan = PlanUtils.parsePattern(mapOf("countIn" to 1, "tracks" to listOf(mapOf("pulses" to 3)),
            "beats" to List(4) { mapOf("at" to if (it == 1) listOf(0, 0.75) else listOf(0)) }))
        // The count-in bar is numbered −1.
        player.startPlayback(0.0)
        val buffer = FloatArray(AudioPlayer.BLOCK_FRAMES)
        // Two bars at 120 bpm and 44.1 kHz are 176400 frames.
        repeat(176400 / AudioPlayer.BLOCK_FRAMES) { player.renderBlock(buffer, 0) }
        val events = (0 until player.queueHead).map {
            // Type 0 marks a beat; otherwise a layer value of 0 marks a step of the beat pattern
            // and any other value a track pulse.
            val kind = if (player.queueTypes[it] == 0) "beat" else if (player.queueLayers[it] == 0) "step" else "layer"
            "${player.queueBars[it]}:$kind${player.queueIndices[it]}" + if (kind == "step") ".${player.queueSteps[it]}" else ""
        }
        // The count-in bar holds only beats and their first steps. Bar 0 spreads 3 pulses over 4
        // beats, at 0, 4/3 and 8/3 beats, so layer1 comes before step1.1 at 1.75, and layer2 comes
        // between beats 2 and 3.
        assertEquals(listOf(
            "-1:beat0", "-1:step0.0", "-1:beat1", "-1:step1.0", "-1:beat2", "-1:step2.0", "-1:beat3", "-1:step3.0",
            "0:beat0", "0:step0.0", "0:layer0", "0:beat1", "0:step1.0", "0:layer1", "0:step1.1",
            "0:beat2", "0:step2.0", "0:layer2", "0:beat3", "0:step3.0"), events)
    }
}

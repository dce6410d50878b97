/*
 * Turns a loosely typed map of metronome settings into a Pattern, with every field defaulted and
 * clamped, and reports as a bit mask which parts of two Patterns differ. parsePattern reads
 * numbers through optDouble and optInt, so wrong types, NaN and infinities fall back to defaults
 * instead of failing. diffPatterns checks only the fields grouped under its six bits, so changes
 * to bpm, step velocities or sounds set no bit.
 */
package app.audio

import app.mathutil.MathUtils
import app.metronome.Pattern
import kotlin.math.max
import kotlin.math.min

/** Reads metronome plans sent from Dart and compares them. */
object PlanUtils {
    // Returns a bit mask of the parts in which the two patterns differ
    fun diffPatterns(a: Pattern, b: Pattern): Int {
        // Bits are 1 for beat structure, 2 for gap, 4 for fade, 8 for ramp, 0x10 for layers and
        // 0x20 for input steps. A change to gap and layers alone returns 0x12.
        var mask = 0
        val cb = a.beats
        var structureChanged = (cb != b.beats)
        if (!structureChanged) loop@ for (bi in 0 until cb) {
            val n = a.stepsPerBeat[bi]
            if (n != b.stepsPerBeat[bi]) {
                structureChanged = true; break
            }
            // Steps sit 16 to a beat, so step 3 of beat 2 is at index 35.
            for (k in 0 until n) if (a.stepOffsets[bi * 16 + k] != b.stepOffsets[bi * 16 + k]) {
                structureChanged = true; break@loop
            }
        }
        if (structureChanged) mask = mask or 1
        if (a.gapPlayBars != b.gapPlayBars || a.gapMuteBars != b.gapMuteBars) mask = mask or 2
        if (a.fadeCycleBars != b.fadeCycleBars || a.fadeAfterBeats != b.fadeAfterBeats) mask = mask or 4
        // Ramp values count only when b has the ramp on, so edits made while both are off set no
        // bit.
        if (a.rampEnabled != b.rampEnabled ||
            (b.rampEnabled && (
                    a.rampStart != b.rampStart || a.rampEnd != b.rampEnd ||
                        a.rampEveryBars != b.rampEveryBars || a.rampStep != b.rampStep ||
                        a.rampEndMode != b.rampEndMode))
        ) mask = mask or 8

        var tracksChanged = false
        if (a.layerCount != b.layerCount) tracksChanged = true
        else for (i in 0 until a.layerCount) {
            if (a.layerDivisions[i] != b.layerDivisions[i]) tracksChanged = true
        }
        if (tracksChanged) mask = mask or 0x10

        var claveChanged = false
        // As with the ramp, input length and steps count only when b has input enabled.
        if (a.inputEnabled != b.inputEnabled ||
            (b.inputEnabled && (a.inputStepsPerBeat != b.inputStepsPerBeat || a.inputLength != b.inputLength))
        ) claveChanged = true
        else if (b.inputEnabled) for (i in 0 until b.inputLength) {
            if (a.inputSteps[i] != b.inputSteps[i]) {
                claveChanged = true
                break
            }
        }
        if (claveChanged) mask = mask or 0x20
        return mask
    }

    /**
     * Non-numbers, NaN and infinities all yield d.
     */
    fun optDouble(o: Any?, d: Double): Double {
        val value = (o as? Number)?.toDouble() ?: d
        return if (value.isNaN() || value.isInfinite()) d else value
    }

    @Suppress("UNCHECKED_CAST")
    fun parsePattern(map: Map<String, Any?>): Pattern {
        val p = Pattern()

        p.bpm = MathUtils.clampDouble(optDouble(map["bpm"], 120.0), 1.0, 1000.0)

        val beatsIn = (map["beats"] as? List<Any?>) ?: emptyList()
        // Allows 1 to 16 beats, so a missing or empty list still yields one beat with no steps.
        val bc = max(1, min(beatsIn.size, 16))
        p.beats = bc
        for (i in 0 until bc) {
            val b = beatsIn.getOrNull(i) as? Map<String, Any?> ?: emptyMap()
            val ats = (b["at"] as? List<Any?>) ?: emptyList()
            val lvls = (b["level"] as? List<Any?>) ?: emptyList()
            val snds = (b["sound"] as? List<Any?>) ?: emptyList()
            var c = 0
            var last = -1.0
            // Keeps only offsets in [0, 1) that rise strictly, packed to the front of the beat's
            // slots, with level and sound taken from the same source index. For at = [0.0, 0.5,
            // 0.4, 0.75], 0.4 is dropped and the beat has three steps.
            for (j in 0 until min(ats.size, 16)) {
                val at = optDouble(ats[j], -1.0)
                if (at < 0.0 || at >= 1.0 || at <= last) continue
                p.stepOffsets[i * 16 + c] = at
                p.stepVelocities[i * 16 + c] = MathUtils.clampInt(optInt(1, lvls.getOrNull(j)), 0, 3)
                val s = optInt(-1, snds.getOrNull(j))
                p.stepSounds[i * 16 + c] = if (s in 0..63) s else -1
                c++; last = at
            }
            p.stepsPerBeat[i] = c
        }
        // A missing or negative sound becomes 0.
        p.beatSound = MathUtils.clampInt(((map["beatSound"] as? Number)?.toInt()
            ?: -1).coerceAtLeast(0), 0, 63)
        p.offbeatSound = MathUtils.clampInt(((map["subSound"] as? Number)?.toInt()
            ?: -1).coerceAtLeast(0), 0, 63)
        p.beatGain = MathUtils.clampDouble(optDouble(map["beatVolume"], 1.0), 0.0, 1.0).toFloat()
        p.offbeatGain = MathUtils.clampDouble(optDouble(map["subVolume"], 1.0), 0.0, 1.0).toFloat()
        p.countInBars = MathUtils.clampInt(((map["countIn"] as? Number)?.toInt() ?: 0), 0, 16)

        (map["gap"] as? Map<String, Any?>)?.let { gap ->
            val play = ((gap["play"] as? Number)?.toInt() ?: 0).coerceAtLeast(0)
            val mute = ((gap["mute"] as? Number)?.toInt() ?: 0).coerceAtLeast(0)
            // Gap bars are set only when both counts are positive.
            if (play > 0 && mute > 0) {
                p.gapPlayBars = play; p.gapMuteBars = mute
            }
            val drop = optDouble(gap["drop"], 0.0)
            // Maps the drop chance onto 0 to 2^32, so 0.25 becomes 1,073,741,824.
            p.randomMuteThreshold = ((MathUtils.clampDouble(drop, 0.0, 1.0)) * (1L shl 32).toDouble()).toLong()
        }
        (map["silent"] as? Map<String, Any?>)?.let { s ->
            val every = ((s["every"] as? Number)?.toInt() ?: 0).coerceAtLeast(0)
            if (every > 0) {
                p.fadeCycleBars = every; p.fadeAfterBeats =
                    ((s["beats"] as? Number)?.toInt() ?: 0).coerceAtLeast(0)
            }
        }
        (map["ramp"] as? Map<String, Any?>)?.let { r ->
            p.rampEnabled = true
            p.rampStart = MathUtils.clampDouble(optDouble(r["start"], p.bpm), 1.0, 1000.0)
            p.rampEnd = MathUtils.clampDouble(optDouble(r["target"], p.rampStart), 1.0, 1000.0)
            p.rampEveryBars = ((r["every"] as? Number)?.toInt() ?: 4).coerceAtLeast(1)
            p.rampStep = Math.abs(optDouble(r["step"], 0.0))
            p.rampEndMode = MathUtils.clampInt(((r["end"] as? Number)?.toInt() ?: 0), 0, 2)
        }

        val tr = (map["tracks"] as? List<Any?>) ?: emptyList()
        // Reads at most five layers, and entries that are not maps take every default.
        val tc = min(tr.size, 5)
        p.layerCount = tc
        for (i in 0 until tc) {
            val t = tr[i] as? Map<String, Any?> ?: emptyMap()
            p.layerDivisions[i] = MathUtils.clampInt((t["pulses"] as? Number)?.toInt() ?: 1, 1, 16)
            val s = (t["sound"] as? Number)?.toInt() ?: 0
            p.layerSounds[i] = if (s in 0..63) s else 0
            p.layerFirstVelocities[i] = MathUtils.clampInt((t["firstLevel"] as? Number)?.toInt() ?: 3, 0, 3)
            p.layerVelocities[i] = MathUtils.clampInt((t["level"] as? Number)?.toInt() ?: 2, 0, 3)
            p.layerEnabled[i] = (t["on"] as? Boolean) ?: true
            p.layerGains[i] = MathUtils.clampDouble(optDouble(t["volume"], 1.0), 0.0, 1.0).toFloat()
        }

        (map["clave"] as? Map<String, Any?>)?.let { c ->
            val cycle = MathUtils.clampInt(((c["cycle"] as? Number)?.toInt() ?: 16), 1, 128)
            p.inputEnabled = true
            p.inputStepsPerBeat = MathUtils.clampInt(((c["stepsPerBeat"] as? Number)?.toInt() ?: 2), 1, 24)
            p.inputLength = cycle
            // Hits outside 0 until cycle are ignored, and a repeated hit sets the same step again.
            for (h in (c["hits"] as? List<Any?>) ?: emptyList()) {
                val pos = (h as? Number)?.toInt() ?: -1
                if (pos in 0 until cycle) p.inputSteps[pos] = true
            }
            val s = (c["sound"] as? Number)?.toInt() ?: 0
            p.inputSound = if (s in 0..63) s else 0
            p.inputVelocity = MathUtils.clampInt(((c["level"] as? Number)?.toInt() ?: 3), 0, 3)
            p.inputGain = MathUtils.clampDouble(optDouble(c["volume"], 1.0), 0.0, 1.0).toFloat()
            p.inputAudible = (c["sounded"] as? Boolean) ?: true
        }
        return p
    }

    /**
     * Non-numbers give fallback, and fractional numbers are truncated toward zero.
     */
    fun optInt(fallback: Int, value: Any?): Int {
        return (value as? Number)?.toInt() ?: fallback
    }
}

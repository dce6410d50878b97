/*
 * Renders metronome audio into 480-frame float blocks and records each beat, step, layer hit,
 * input step or tempo change in a fixed-size ring queue stamped with the current session id. Two
 * modes share one 32-voice mixer. Plain mode spaces beats a fixed number of frames apart and uses
 * per-beat accents. Plan mode walks a parsed Pattern bar by bar: it repeatedly picks the earliest
 * pending event and maps its beat position onto frames, counted from an anchor that moves at each
 * bar and tempo change. Flutter method calls change this shared state under `lock` and start the
 * engine thread. Plan edits wait in `nextPlan` until the next scheduled block, and structural
 * edits wait further, until the next bar boundary.
 */
package app.metronome

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.audio.InputRouteUtils
import app.audio.PlanUtils
import app.audio2.DispatchTask as EngineTask
import dispatch.DispatchTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Serves as both the plugin lifecycle hook and the channel's call handler, so one instance owns
 * the channel, all audio state, the mixer and the event queue.
 */
class AudioPlayer : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    val handler = Handler(Looper.getMainLooper())
    /**
     * Method-call branches take this monitor before touching playback fields; renderBlock itself
     * takes no lock.
     */
    val lock = Any()

    /**
     * Click samples indexed by velocity minus one in playClick; an empty list makes "start" and
     * "preview" report false.
     */
    var clickLayers: List<FloatArray> = emptyList()
    var sampleRate = 44100

    // Plain metronome state
    var playing = false
    /**
     * Frames between plain-mode beats; 22050 is 120 bpm at 44100 Hz.
     */
    var beatFrames = 22050.0
    var beatsPerBar = 4
    /**
     * Up to 16 per-beat velocities 0..3; a beat index past the end reuses the last entry, and 0
     * plays no click but still queues the beat.
     */
    var velocityAccents = IntArray(16) { if (it == 0) 3 else 1 }
    var plainBeat = 0
    var plainBar = 0
    var sessionId = 0
    /**
     * Frame position of the start of the next block to render, kept as a Double so fractional beat
     * spacing does not drift.
     */
    var blockFrame = 0.0
    var nextBeatTime = 0.0
    var previousBeatTime = 0.0

    // Active voices mixed into each block
    val voiceSamples = arrayOfNulls<FloatArray>(32)
    /**
     * A voice's position is negative until its start frame is reached inside a block; entries 0
     * until voiceCount-1 are live and kept in start order.
     */
    val voicePositions = IntArray(32)
    val voiceGains = FloatArray(32) { 1f }
    var voiceCount = 0

    /**
     * 64 sound slots, each holding up to three velocity layers; a null slot makes playLayer fall
     * back to the click layers.
     */
    var layersBySound: Array<List<FloatArray>?> = arrayOfNulls(64)
    var hasSounds = false

    // Plan playback state
    var scheduled = false
    /**
     * Pattern being played; nextPlan holds an edit not yet looked at, queuedPlan an edit held for
     * the next bar boundary.
     */
    var plan: Pattern? = null
    var nextPlan: Pattern? = null
    var queuedPlan: Pattern? = null
    @JvmField var bpm = 120.0
    var framesPerBeat = 22050.0
    /**
     * Event frames are computed as (beat - anchorBeat) * framesPerBeat + anchorFrame, so changing
     * tempo only needs a new anchor and not a rewrite of past events.
     */
    var anchorFrame = 0.0
    var anchorBeat = 0.0
    /**
     * Frame and beat of the last rendered event; setBpm re-anchors here so events already played
     * keep their timing.
     */
    var nextFrame = 0.0
    var lastBeat = 0.0
    /**
     * Negative during count-in bars (for example -2 and -1 with two count-in bars); 0 is the first
     * counted bar.
     */
    var barIndex = 0
    var elapsedBeats = 0
    /**
     * Beats in the current bar, copied from the plan at each bar reset; the bar-end event sits at
     * this beat position.
     */
    var subdivisions = 4
    var barBeat = 0
    var barStep = 0
    var subStep = 0
    /**
     * Hits already played in the current bar for each of up to five layers, cleared at each bar
     * boundary.
     */
    val barCounters = IntArray(5)
    /**
     * Input pattern window for the current bar in absolute input steps: inputPosition runs from
     * inputStart to inputEnd.
     */
    var inputPosition = 0
    var inputEnd = 0
    var inputStart = 0
    var inputBarOffset = 0
    var muted = false
    var fadeCycleBeats = 0
    var lastRandomStep = -1
    var randomGate = false
    var gapStartBar = 0
    var fadeStartBar = 0
    var rampPhase = 0
    var rampStartBar = 0
    /**
     * xorshift state for random muting; it must not be zero, since a zero state stays zero.
     */
    var randomSeed = -1640531527
    /**
     * Result of updateNextEvent: beat position within the bar and kind, 0 beat marker, 1 step,
     * 2..6 layer, 7 input, 8 bar end.
     */
    var nextEventTime = 0.0
    var nextEventType = 0

    // Event queue shared with the engine thread
    val queueTypes = IntArray(QUEUE_SIZE)
    /**
     * Parallel arrays that form one queue slot per index; a slot is addressed by head or tail
     * masked with QUEUE_MASK.
     */
    val queueIndices = IntArray(QUEUE_SIZE)
    val queueBars = IntArray(QUEUE_SIZE)
    val queueSessions = IntArray(QUEUE_SIZE)
    val queueTimes = LongArray(QUEUE_SIZE)
    val queueLayers = IntArray(QUEUE_SIZE)
    val queueSteps = IntArray(QUEUE_SIZE)
    val queueVelocities = IntArray(QUEUE_SIZE)
    val queueAudible = BooleanArray(QUEUE_SIZE)
    val queueMicros = LongArray(QUEUE_SIZE)
    val queueBpm = DoubleArray(QUEUE_SIZE)
    /**
     * Head and tail only ever grow; head - tail is the number of unread entries, which stays
     * correct across Int wraparound.
     */
    var queueHead = 0
    var queueTail = 0
    /**
     * Same sizes and element types as the queue arrays, one for one.
     */
    val drainTypes = IntArray(QUEUE_SIZE)
    val drainIndices = IntArray(QUEUE_SIZE)
    val drainBars = IntArray(QUEUE_SIZE)
    val drainSessions = IntArray(QUEUE_SIZE)
    val drainLayers = IntArray(QUEUE_SIZE)
    val drainSteps = IntArray(QUEUE_SIZE)
    val drainVelocities = IntArray(QUEUE_SIZE)
    val drainAudible = BooleanArray(QUEUE_SIZE)
    val drainMicros = LongArray(QUEUE_SIZE)
    val drainBpm = DoubleArray(QUEUE_SIZE)

    /**
     * Removed from the main-thread handler when the plugin detaches.
     */
    val tickRunnable = DispatchTask(this, 18)

    // Output clock
    var frameBase = 0L
    /**
     * Set to -1 at each scheduled block so the first beatTimeMillis call in that block captures a
     * fresh uptime.
     */
    var startMillis = 0L
    /**
     * When set, frameToMicros extrapolates from audioFrameBase and audioTimeBase instead of
     * reading the current time.
     */
    var hasAudioClock = false
    var audioFrameBase = 0L
    var audioTimeBase = 0L
    /**
     * Output latency in milliseconds, taken from renderBlock's argument and added to event
     * timestamps.
     */
    var latencyMillis = 0L
    /**
     * Incremented under lock by each startEngineThread call; the new value is handed to the engine
     * task.
     */
    var threadSession = 0
    var engineRunning = false
    var inputRecorder: AudioRecorder? = null
    var appContext: Context? = null

    companion object {
        /**
         * Frames rendered per renderBlock call; the mixer and the clamping of event frames both
         * rely on it.
         */
        const val BLOCK_FRAMES = 480
        /**
         * Must be a power of two so that ANDing with QUEUE_MASK equals taking the index modulo the
         * size.
         */
        const val QUEUE_SIZE = 1024
        const val QUEUE_MASK = QUEUE_SIZE - 1

        @JvmStatic
        fun toVelocityAccents(velocities: List<Number>): IntArray {
            // Entries not given default to 1 and given values are clamped to 0..3, so [3, 0, 5]
            // gives 3, 0, 3, 1, 1, and so on.
            val accents = IntArray(16) { 1 }
            velocities.take(16).forEachIndexed { index, value ->
                accents[index] = value.toInt().coerceIn(0, 3)
            }
            // With no velocities at all the first beat is accented, which matches the field's
            // initial pattern.
            if (velocities.isEmpty()) accents[0] = 3
            return accents
        }
    }

    /**
     * Converts a frame offset within the block into uptime milliseconds; frame 240 at 48000 Hz
     * adds 5 ms to the base.
     */
    fun beatTimeMillis(frame: Int): Long {
        if (startMillis < 0L) startMillis = SystemClock.uptimeMillis()
        val base = startMillis + latencyMillis
        return frame * 1000L / sampleRate + base
    }

    /**
     * Chooses the earliest pending event in the current bar, measured in beats. Because each later
     * check needs a strictly smaller candidate, ties go to the earlier kind: beat marker first,
     * then step, then layers in order, then input. If nothing is pending, the bar end at
     * `subdivisions` wins with type 8.
     */
    fun updateNextEvent() {
        val beats = subdivisions
        var next = beats.toDouble()
        var type = 8
        val currentPlan = plan
        if (currentPlan != null) {
            if (barBeat < beats) {
                next = barBeat.toDouble()
                type = 0
            }

            if (barStep < beats) {
                // During count-in every step sits on its beat; otherwise the step's fractional
                // offset comes from a 16-wide table indexed by beat and substep.
                val stepBeat = if (barIndex < 0) 0.0 else currentPlan.stepOffsets[barStep * 16 + subStep]
                val candidate = barStep + stepBeat
                if (candidate < next) {
                    type = 1
                    next = candidate
                }
            }

            if (barIndex >= 0) {
                for (index in 0 until currentPlan.layerCount) {
                    val count = barCounters[index]
                    val divisions = currentPlan.layerDivisions[index]
                    if (count < divisions) {
                        // Layer hits are spread evenly over the bar: 3 divisions in a 4-beat bar
                        // put hit 1 at beat 4/3, about 1.333.
                        val candidate = count.toDouble() * subdivisions / divisions
                        if (candidate < next) {
                            type = index + 2
                            next = candidate
                        }
                    }
                }

                if (currentPlan.inputEnabled && inputPosition < inputEnd) {
                    // Input steps are evenly spaced at inputStepsPerBeat per beat, counted from
                    // the start of this bar's window.
                    val candidate = (inputPosition - inputStart).toDouble() / currentPlan.inputStepsPerBeat
                    if (candidate < next) {
                        type = 7
                        next = candidate
                    }
                }
            }
        }
        nextEventTime = next
        nextEventType = type
    }

    /**
     * Returns microseconds for a frame in the current block. The fallback path uses only the frame
     * offset from the present time plus latency, and so shares a time base with "clockMicros".
     */
    fun frameToMicros(frame: Int): Long {
        val framePosition = frameBase + frame
        return if (hasAudioClock) {
            // audio clock base from last timestamp then extrapolate
            ((framePosition - audioFrameBase) * 1_000_000_000L / sampleRate + audioTimeBase) / 1000L
        } else {
            // At 48000 Hz, frame 480 adds 10 ms to now.
            val now = System.nanoTime() + latencyMillis * 1_000_000L
            (frame * 1_000_000_000L / sampleRate + now) / 1000L
        }
    }

    /**
     * Writes one slot at the head and publishes it by advancing queueHead last; it returns false
     * and drops the event when 1024 entries are unread.
     */
    fun enqueueEvent(
        type: Int, index: Int, bar: Int, time: Long, layer: Int, step: Int, velocity: Int, audible: Boolean, micros: Long, tempo: Double
    ): Boolean {
        val head = queueHead
        if (head - queueTail >= QUEUE_SIZE) return false
        val i = head and QUEUE_MASK
        queueTypes[i] = type; queueIndices[i] = index
        queueBars[i] = bar; queueSessions[i] = sessionId
        queueTimes[i] = time; queueLayers[i] = layer
        queueSteps[i] = step; queueVelocities[i] = velocity
        queueAudible[i] = audible; queueMicros[i] = micros
        queueBpm[i] = tempo; queueHead = head + 1
        return true
    }

    /**
     * Fills one block and returns the timestamp of the first event queued in it, or -1 when none
     * was queued. Plain mode takes precedence over plan mode because `playing` is checked first.
     * In both modes, voices started for events are mixed into the same buffer afterwards.
     */
    fun renderBlock(buffer: FloatArray, latency: Long): Long {
        buffer.fill(0f, 0, BLOCK_FRAMES)
        var earliest = -1L

        if (playing) {
            var uptime = -1L
            var first = -1L
            val blockStart = blockFrame
            val blockEnd = BLOCK_FRAMES + blockStart
            // Plain mode: every beat whose frame falls inside this 480-frame block is rendered.
            while (nextBeatTime < blockEnd) {
                // A beat that is already late is clamped to the block's first frame rather than
                // dropped.
                val frame = maxOf(0, (nextBeatTime - blockStart).toInt())
                val accents = velocityAccents
                val velocity = accents[minOf(plainBeat, accents.size - 1)]
                if (velocity > 0) playClick(velocity, 1f, frame)
                if (uptime < 0L) uptime = SystemClock.uptimeMillis()
                val time = frame * 1000L / sampleRate + (uptime + latency)
                // Inline enqueue that writes only the type, index, bar, session and time fields; a
                // beat is still sounded when the queue is full, but not reported.
                val head = queueHead
                if (head - queueTail < QUEUE_SIZE) {
                    val slot = head and QUEUE_MASK
                    queueTypes[slot] = 0
                    queueIndices[slot] = plainBeat
                    queueBars[slot] = plainBar
                    queueSessions[slot] = sessionId
                    queueTimes[slot] = time
                    queueHead = head + 1
                    if (first < 0L) first = time
                }

                // advance to the next beat and wrap at the end of the bar
                previousBeatTime = nextBeatTime
                nextBeatTime += beatFrames
                plainBeat++
                if (plainBeat >= beatsPerBar) { plainBeat = 0; plainBar++ }
            }
            // Advances by exactly one block so that nextBeatTime keeps its fractional position.
            blockFrame = blockEnd
            earliest = first
        } else if (scheduled) {
            // Forces beatTimeMillis to re-read uptime in this block.
            startMillis = -1L
            latencyMillis = latency
            val pending = nextPlan
            if (pending != null) {
                nextPlan = null
                queuedPlan = null
                // A zero diff is swapped in at once, taking only a tempo change into account; any
                // nonzero diff is held in queuedPlan until the next bar boundary.
                val currentPlan = plan
                if (currentPlan == null) {
                    plan = pending
                } else if (PlanUtils.diffPatterns(currentPlan, pending) == 0) {
                    plan = pending
                    if (!pending.rampEnabled) {
                        val newBpm = pending.bpm
                        if (newBpm != currentPlan.bpm) {
                            bpm = newBpm
                            setBpm(sampleRate * 60.0 / newBpm)
                        }
                    }
                } else {
                    // structural changes wait for the next bar
                    queuedPlan = pending
                }
            }
            if (plan != null) {
                // Every event whose frame falls before the end of this block is processed; the
                // 4096 cap bounds the loop if events pile up at one frame.
                val target = blockFrame + BLOCK_FRAMES
                earliest = -1L
                var iterations = 0
                while (iterations < 4096) {
                    iterations++
                    updateNextEvent()
                    val eventBeat = nextEventTime
                    val eventType = nextEventType
                    // At 120 bpm and 44100 Hz with anchor frame 7938 at beat 0, an event at beat
                    // 1.5 lands on frame 7938 + 1.5 * 22050 = 41013.
                    val eventFrame = (eventBeat - anchorBeat) * framesPerBeat + anchorFrame
                    if (eventFrame >= target) break
                    // Clamped to the block, so an event that is due late plays at frame 0.
                    val frame = minOf(BLOCK_FRAMES - 1, maxOf(0, (eventFrame - blockFrame).toInt()))
                    if (eventType == 8) {
                        // bar boundary
                        var bar = barIndex
                        // elapsedBeats sums the beats of finished bars after the count-in; the
                        // input window is derived from it.
                        if (bar >= 0) elapsedBeats += subdivisions
                        // The count-in bars -2 and -1 lead to bar 0, and elapsedBeats starts
                        // adding only once a counted bar ends.
                        bar++
                        barIndex = bar
                        // Re-anchors at the bar line, so beat positions in the new bar count from
                        // 0 at this frame.
                        anchorFrame = eventFrame
                        anchorBeat = 0.0
                        nextFrame = eventFrame
                        lastBeat = 0.0
                        val barNumber = maxOf(0, bar)
                        val previousBpm = bpm
                        val queued = queuedPlan
                        val currentPlan = plan
                        if (queued != null && currentPlan != null) {
                            // Each diff bit restarts one cycle from this bar: 2 the gap cycle, 4
                            // the fade cycle, 0x20 the input offset, 8 the ramp.
                            val changes = PlanUtils.diffPatterns(currentPlan, queued)
                            plan = queued
                            queuedPlan = null
                            if ((changes and 2) != 0) gapStartBar = barNumber
                            if ((changes and 4) != 0) fadeStartBar = barNumber
                            if ((changes and 0x20) != 0) inputBarOffset = maxOf(0, elapsedBeats)
                            if ((changes and 8) != 0) {
                                rampStartBar = barNumber
                                if (queued.rampEnabled) {
                                    bpm = queued.rampStart
                                    rampPhase = if (bpm == queued.rampEnd) 0 else 1
                                } else {
                                    bpm = queued.bpm
                                    rampPhase = 0
                                }
                            } else if (!queued.rampEnabled) {
                                // Without a ramp change, a new fixed tempo still takes effect at
                                // this bar.
                                val newBpm = queued.bpm
                                if (newBpm != currentPlan.bpm) bpm = newBpm
                            }
                        }
                        val rampPlan = plan
                        if (rampPlan != null && rampPlan.rampEnabled) {
                            val startBar = rampStartBar
                            // Ramp steps fall on every rampEveryBars-th bar after the start: with
                            // start 100, end 120, step 5 every 2 bars, the tempo goes 105, 110,
                            // 115 and then 120.
                            if (bar > startBar && (bar - startBar) % rampPlan.rampEveryBars == 0) {
                                val step = rampPlan.rampStep
                                // rampPhase: -1 ramps back to the start tempo, 1 ramps to the end tempo, 2 restarts
                                when (rampPhase) {
                                    -1 -> if (!(step <= 0.0)) {
                                        val goal = rampPlan.rampStart
                                        val current = bpm
                                        // Moves toward the goal by at most one step and never past
                                        // it, so the phase changes exactly when the goal is
                                        // reached.
                                        val stepped = if (goal > current) minOf(goal, current + step) else maxOf(goal, current - step)
                                        bpm = stepped
                                        if (stepped == goal) rampPhase = 1
                                    }
                                    1 -> if (!(step <= 0.0)) {
                                        val goal = rampPlan.rampEnd
                                        val current = bpm
                                        val stepped = if (goal > current) minOf(goal, current + step) else maxOf(goal, current - step)
                                        bpm = stepped
                                        if (stepped == goal) {
                                            // At the end tempo, mode 0 holds it, mode 1 jumps back
                                            // to the start on the next ramp bar, and any other
                                            // mode ramps back down.
                                            rampPhase = when (rampPlan.rampEndMode) {
                                                0 -> 0
                                                1 -> 2
                                                else -> -1
                                            }
                                        }
                                    }
                                    2 -> {
                                        bpm = rampPlan.rampStart
                                        rampPhase = 1
                                    }
                                }
                            }
                        }
                        if (bpm != previousBpm) {
                            // The anchor was reset at this bar line, so the new frames-per-beat
                            // governs the whole new bar.
                            framesPerBeat = sampleRate * 60.0 / bpm
                            if (bar >= 0) {
                                val tempoPlan = plan
                                if (tempoPlan != null && tempoPlan.rampEnabled) {
                                    // A type-2 entry carries only the new bpm and the bar; it is
                                    // queued for ramping plans outside the count-in.
                                    enqueueEvent(2, 0, bar, beatTimeMillis(frame), 0, 0, 0, false, 0L, bpm)
                                }
                            }
                        }
                        resetBarState()
                    } else {
                        // Bails out of the event loop if no plan is set.
                        val currentPlan = plan ?: break
                        val bar = barIndex
                        lastBeat = eventBeat
                        nextFrame = eventFrame
                        // Computed before the branch so the returned `earliest` and every queued
                        // entry share one timestamp for this event.
                        val time = beatTimeMillis(frame)
                        val queued: Boolean
                        if (eventType == 0) {
                            queued = enqueueEvent(0, barBeat, bar, time, 0, 0, 0, false, 0L, 0.0)
                            barBeat++
                        } else if (eventType == 1) {
                            val beat = barStep
                            val sub = subStep
                            var velocity = 2
                            val sound: Int
                            val gain: Float
                            var silenced: Boolean
                            // Count-in steps use the beat sound at velocity 2 and ignore the step
                            // tables and all muting.
                            if (bar < 0) {
                                // count-in: accent the first beat
                                if (beat == 0) velocity = 3
                                sound = currentPlan.beatSound
                                gain = currentPlan.beatGain
                                silenced = false
                            } else {
                                val slot = beat * 16 + sub
                                velocity = currentPlan.stepVelocities[slot]
                                val onBeat = currentPlan.stepOffsets[slot] == 0.0
                                var stepSound = currentPlan.stepSounds[slot]
                                // A negative step sound selects the beat sound when the step falls
                                // on its beat, otherwise the offbeat sound.
                                if (stepSound < 0) stepSound = if (onBeat) currentPlan.beatSound else currentPlan.offbeatSound
                                sound = stepSound
                                gain = if (onBeat) currentPlan.beatGain else currentPlan.offbeatGain
                                // Once fadeCycleBeats plus the beat reaches fadeAfterBeats, the rest of the
                                // fade cycle is silent.
                                silenced = muted || (currentPlan.fadeCycleBars > 0 && fadeCycleBeats + beat >= currentPlan.fadeAfterBeats)
                                if (!silenced) {
                                    val threshold = currentPlan.randomMuteThreshold
                                    if (threshold > 0L) {
                                        if (lastRandomStep != beat) {
                                            lastRandomStep = beat
                                            // xorshift32, drawn once per beat
                                            var seed = randomSeed
                                            seed = seed xor (seed shl 13)
                                            seed = seed xor (seed ushr 17)
                                            seed = seed xor (seed shl 5)
                                            randomSeed = seed
                                            // The gate mutes when the draw, read as unsigned
                                            // 32-bit, is below the threshold; a threshold of 2^31
                                            // gates draws in the lower half of the range, and
                                            // every substep of the same beat shares the result.
                                            randomGate = (seed.toLong() and 0xffffffffL) < threshold
                                        }
                                        silenced = randomGate
                                    }
                                }
                            }
                            // Silenced steps are still queued, with audible false, so listeners
                            // see the full pattern.
                            val audible = velocity > 0 && !silenced
                            if (audible) playLayer(sound, gain, velocity, frame)
                            queued = enqueueEvent(1, beat, bar, time, 0, sub, velocity, audible, frameToMicros(frame), 0.0)
                            // Moves to the next substep, and advanceBeat skips ahead to the next
                            // beat once this one runs out of substeps.
                            subStep++
                            advanceBeat()
                        } else if (eventType in 2..6) {
                            val layer = eventType - 2
                            // The counter advances even for a disabled layer, so its later hits
                            // keep their place in the bar.
                            val count = barCounters[layer]
                            barCounters[layer] = count + 1
                            if (currentPlan.layerEnabled[layer]) {
                                // A layer's first hit in a bar can have its own velocity.
                                val layerVelocity = if (count == 0) currentPlan.layerFirstVelocities[layer] else currentPlan.layerVelocities[layer]
                                val silenced = muted || (currentPlan.fadeCycleBars > 0 && fadeCycleBeats + eventBeat.toInt() >= currentPlan.fadeAfterBeats)
                                val audible = layerVelocity > 0 && !silenced
                                if (audible) playLayer(currentPlan.layerSounds[layer], currentPlan.layerGains[layer], layerVelocity, frame)
                                queued = enqueueEvent(1, count, bar, time, eventType - 1, 0, layerVelocity, audible, frameToMicros(frame), 0.0)
                            } else {
                                // Disabled layers queue nothing and so never set `earliest`.
                                queued = false
                            }
                        } else {
                            // The absolute step wraps into the input pattern, so with length 8,
                            // position 19 reads step 3.
                            val step = inputPosition++ % currentPlan.inputLength
                            val active = currentPlan.inputSteps[step]
                            val stepVelocity = if (active) currentPlan.inputVelocity else 0
                            val audible = active && currentPlan.inputAudible && stepVelocity > 0
                            if (audible) playLayer(currentPlan.inputSound, currentPlan.inputGain, stepVelocity, frame)
                            queued = enqueueEvent(1, step, bar, time, 6, 0, stepVelocity, audible, frameToMicros(frame), 0.0)
                        }
                        // Only events that were actually queued set `earliest`.
                        if (queued && earliest < 0L) earliest = time
                    }
                }
            }
            // Advances one block whether or not a plan was present.
            blockFrame += BLOCK_FRAMES
        }

        // Mix active voices into the block and drop finished ones
        var voice = 0
        // Each voice adds its samples scaled by its gain; frames before its start (negative
        // positions) and after its end add nothing.
        while (voice < voiceCount) {
            val samples = voiceSamples[voice]
            val finished: Boolean
            if (samples != null) {
                val gain = voiceGains[voice]
                var position = voicePositions[voice]
                for (sample in 0 until BLOCK_FRAMES) {
                    if (position >= 0 && position < samples.size) {
                        buffer[sample] = samples[position] * gain + buffer[sample]
                    }
                    position++
                }
                // Voices that still have samples carry their new position into the next block; the
                // rest are removed.
                if (position < samples.size) {
                    voicePositions[voice] = position
                    finished = false
                } else {
                    finished = true
                }
            } else {
                finished = true
            }
            if (finished) {
                // Shifts later voices down one slot so that order is kept; the loop then continues
                // without advancing and checks the voice that moved into this slot.
                val last = voiceCount - 1
                for (index in voice until last) {
                    voiceSamples[index] = voiceSamples[index + 1]
                    voicePositions[index] = voicePositions[index + 1]
                    voiceGains[index] = voiceGains[index + 1]
                }
                val newCount = voiceCount - 1
                voiceSamples[newCount] = null
                voiceCount = newCount
                continue
            }
            voice++
        }
        return earliest
    }

    /**
     * Takes frames per beat, not bpm, and derives bpm from it, so 22050 at 44100 Hz gives 120. It
     * re-anchors at the last rendered event so the change applies only to later events. It then
     * recomputes the next event under the new spacing.
     */
    fun setBpm(target: Double) {
        framesPerBeat = target
        bpm = sampleRate * 60.0 / target
        anchorBeat = lastBeat; anchorFrame = nextFrame
        updateNextEvent()
        val eventBeat = nextEventTime
        val eventFrame = (eventBeat - anchorBeat) * target + anchorFrame
        // A faster tempo can place the next event before this block; in that case it is
        // re-anchored to the block start so it plays at once instead of being skipped.
        val blockStart = blockFrame
        // never schedule the next event before the current block
        if (eventFrame < blockStart) { anchorBeat = eventBeat; anchorFrame = blockStart }
    }

    /**
     * Prepares counters for the bar now in barIndex, so barIndex must be updated before it is
     * called; it does nothing without a plan.
     */
    fun resetBarState() {
        val currentPlan = plan ?: return
        subdivisions = currentPlan.beats
        barBeat = 0; barStep = 0; subStep = 0
        // Skips any leading beats whose step count is zero.
        advanceBeat()
        barCounters.fill(0)
        val bar = barIndex
        val countIn = bar < 0
        lastRandomStep = -1
        randomGate = false
        val playBars = currentPlan.gapPlayBars
        // Gap cycle counted from gapStartBar: with 2 play bars and 1 mute bar, bars 0 and 1
        // sound, bar 2 is muted, bars 3 and 4 sound. Count-in bars and playBars <= 0 are never
        // muted.
        muted = !(countIn || playBars <= 0 || (bar - gapStartBar) % (currentPlan.gapMuteBars + playBars) < playBars)
        // Beats already elapsed in the fade cycle: cycle 4, 4 beats, bar 6 after fadeStartBar 0
        // gives 6 % 4 * 4 = 8.
        fadeCycleBeats = if (!countIn && currentPlan.fadeCycleBars > 0) (bar - fadeStartBar) % currentPlan.fadeCycleBars * currentPlan.beats else 0
        if (!countIn && currentPlan.inputEnabled) {
            // Input window for this bar: elapsedBeats 8, offset 0 and 2 steps per beat start at
            // step 16 and end at 16 + beats * 2.
            val start = (elapsedBeats - inputBarOffset) * currentPlan.inputStepsPerBeat
            inputStart = start
            inputPosition = start
            inputEnd = currentPlan.beats * currentPlan.inputStepsPerBeat + start
            return
        }
        inputStart = 0; inputPosition = 0; inputEnd = 0
    }

    /**
     * Moves barStep forward past beats whose substeps are used up, and stops at a beat with
     * substeps left or at `subdivisions`, where updateNextEvent stops offering steps. Count-in
     * beats have one substep each.
     */
    fun advanceBeat() {
        val currentPlan = plan ?: return
        val countIn = barIndex < 0
        while (true) {
            val beat = barStep
            if (beat >= subdivisions) return
            val steps = if (countIn) 1 else currentPlan.stepsPerBeat[beat]
            if (subStep < steps) return
            barStep = beat + 1; subStep = 0
        }
    }

    /**
     * Velocity is clamped to the number of layers, so velocity 3 with two layers plays the second
     * one and velocity 0 plays the first.
     */
    fun playClick(velocity: Int, gain: Float, offset: Int) {
        if (clickLayers.isEmpty()) return
        addVoice(clickLayers[minOf(maxOf(velocity, 1), clickLayers.size) - 1], gain, offset)
    }

    /**
     * Resets bar, cycle and input offsets for a new plan, and starts the tempo at the ramp start
     * or at the plan's fixed bpm. It anchors beat 0 at startFrames. It needs `plan` already set
     * and does nothing otherwise.
     */
    fun startPlayback(startFrames: Double) {
        val currentPlan = plan ?: return
        // Two count-in bars start at bar -2.
        barIndex = -currentPlan.countInBars
        elapsedBeats = 0; gapStartBar = 0; fadeStartBar = 0; inputBarOffset = 0; rampStartBar = 0
        if (currentPlan.rampEnabled) { bpm = currentPlan.rampStart; rampPhase = if (bpm == currentPlan.rampEnd) 0 else 1 } else { bpm = currentPlan.bpm; rampPhase = 0 }
        framesPerBeat = sampleRate * 60.0 / bpm
        anchorFrame = startFrames; anchorBeat = 0.0; nextFrame = startFrames; lastBeat = 0.0
        resetBarState()
        scheduled = true
    }

    fun playLayer(sound: Int, gain: Float, velocity: Int, offset: Int) {
        // Sound indices outside 0..63, or slots without layers, fall back to the click layers.
        val sounds = if (sound >= 0 && sound < 64) layersBySound[sound] else null
        if (sounds != null && sounds.isNotEmpty()) {
            addVoice(sounds[minOf(maxOf(velocity, 1), sounds.size) - 1], gain, offset)
            return
        }
        playClick(velocity, gain, offset)
    }

    /**
     * Each call starts a new thread at maximum priority, after bumping threadSession under lock
     * and handing its new value to the task through an IntRef.
     */
    fun startEngineThread() {
        val session = Ref.IntRef()
        synchronized(lock) {
            threadSession++
            session.element = threadSession
            engineRunning = true
        }
        val thread = Thread(EngineTask(3, this, session), "metronome_engine")
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
    }

    /**
     * Voices start at position -offset, so with offset 100 the sample's first frame lands on
     * buffer frame 100.
     */
    fun addVoice(buffer: FloatArray, gain: Float, offset: Int) {
        var slot = voiceCount
        if (slot >= 32) {
            // all voices busy: replace the one that has played longest
            slot = 0
            // With all 32 busy, the voice furthest into its sample is replaced.
            for (index in 1 until 32) {
                if (voicePositions[index] > voicePositions[slot]) slot = index
            }
        } else {
            voiceCount = slot + 1
        }
        voiceSamples[slot] = buffer; voicePositions[slot] = -offset; voiceGains[slot] = gain
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "metronome_engine")
        channel.setMethodCallHandler(this)
        appContext = binding.applicationContext
        // The input recorder shares this plugin's channel.
        inputRecorder = AudioRecorder(binding.applicationContext, channel)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing both flags under lock makes later blocks render only the remaining voices.
        synchronized(lock) { playing = false; scheduled = false }
        handler.removeCallbacks(tickRunnable)
        val recorder = inputRecorder
        if (recorder != null) {
            recorder.isRecording = false
            // Raising state tells a running read loop that its session is over.
            recorder.state++
        }
        inputRecorder = null
        channel.setMethodCallHandler(null)
    }

    /**
     * Branches that touch playback state do it under lock; the slow work, such as plan parsing and
     * opening the recorder, is done outside the lock.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepare" -> result.success(false)
            "inputRoute" -> result.success(appContext?.let { InputRouteUtils.inputRoute(it) })
            "start" -> {
                val bpm = call.argument<Number>("bpm")?.toDouble() ?: 120.0
                val beats = call.argument<Number>("beats")?.toInt() ?: 4
                val velocities = call.argument<List<Number>>("velocities") ?: emptyList()
                val session = call.argument<Number>("session")?.toInt() ?: 0
                val noClicks = synchronized(lock) {
                    val empty = clickLayers.isEmpty()
                    // Tempo is floored at 1 bpm and beats at 1, so 90 bpm at 44100 Hz gives 29400
                    // frames per beat.
                    beatFrames = sampleRate * 60.0 / maxOf(1.0, bpm); beatsPerBar = maxOf(1, beats)
                    velocityAccents = toVelocityAccents(velocities)
                    plainBeat = 0; plainBar = 0; sessionId = session; blockFrame = 0.0
                    // The first beat lands 0.18 seconds of frames into the stream (7938 frames at
                    // 44100 Hz), and scheduled is cleared so plain mode alone drives rendering.
                    nextBeatTime = sampleRate * 0.18; previousBeatTime = 0.0; voiceCount = 0; scheduled = false; playing = !empty
                    empty
                }
                if (noClicks) { result.success(false); return }
                startEngineThread()
                result.success(true)
            }
            "startPlan" -> {
                val planMap = call.argument<Map<String, Any?>>("plan")
                if (planMap == null) { result.error("INVALID_ARGS", "plan", null); return }
                val session = call.argument<Number>("session")?.toInt() ?: 0
                val newPlan = PlanUtils.parsePattern(planMap)
                val ready = synchronized(lock) {
                    // A plan can play if either click layers or any sound slot is loaded.
                    val canPlay = !(clickLayers.isEmpty() && !hasSounds)
                    if (canPlay) {
                        // Clearing playing is required because renderBlock checks plain mode
                        // before plan mode.
                        playing = false
                        sessionId = session
                        blockFrame = 0.0; voiceCount = 0; nextPlan = null; queuedPlan = null; plan = newPlan
                        // Starts the plan at the same first-beat offset as plain mode.
                        startPlayback(sampleRate * 0.18)
                    }
                    canPlay
                }
                if (!ready) { result.success(false); return }
                startEngineThread()
                result.success(true)
            }
            "preview" -> {
                val velocity = call.argument<Number>("velocity")?.toInt() ?: 3
                var startThread = false
                val hasClicks = synchronized(lock) {
                    val available = clickLayers.isNotEmpty()
                    if (available) {
                        playClick(velocity, 1f, 0)
                        // The thread is started only if none has been started, since one is needed
                        // for the preview voice to be rendered.
                        startThread = !engineRunning
                    }
                    available
                }
                if (startThread) startEngineThread()
                result.success(hasClicks)
            }
            "setClicks" -> {
                val newLevels = call.argument<List<FloatArray>>("layers")
                val rate = call.argument<Number>("sampleRate")
                // Click layers and sample rate are replaced together under lock; an empty list or
                // a missing rate is rejected.
                if (newLevels != null && newLevels.isNotEmpty() && rate != null) {
                    synchronized(lock) {
                        clickLayers = newLevels
                        sampleRate = rate.toInt()
                    }
                    result.success(true)
                    return
                }
                result.error("INVALID_ARGS", "layers/sampleRate", null)
            }
            "setSounds" -> {
                val sounds = call.argument<Map<Any?, Any?>>("sounds")
                val rate = call.argument<Number>("sampleRate")?.toInt()
                if (sounds == null || rate == null) { result.error("INVALID_ARGS", "sounds/sampleRate", null); return }
                val accepted = synchronized(lock) {
                    // Sounds are accepted only at the rate of the loaded clicks; with no clicks
                    // loaded, their rate becomes the new rate.
                    val ok = clickLayers.isEmpty() || rate == sampleRate
                    if (ok) {
                        if (clickLayers.isEmpty()) sampleRate = rate
                        // Changes go to a copy that replaces the array in one assignment, so a
                        // reader sees either the old table or the new one.
                        val updated = layersBySound.copyOf()
                        for ((key, value) in sounds) {
                            val slot = (key as? Number)?.toInt() ?: continue
                            if (slot >= 0 && slot < 64) {
                                // Keeps at most three float arrays per slot, and an empty or
                                // non-list value clears the slot; keys that are not numbers or are
                                // outside 0..63 are skipped.
                                updated[slot] = (value as? List<*>)?.filterIsInstance<FloatArray>()?.take(3)?.ifEmpty { null }
                            }
                        }
                        layersBySound = updated
                        // Any loaded slot lets "startPlan" proceed without click layers.
                        hasSounds = updated.any { it != null }
                    }
                    ok
                }
                result.success(accepted)
            }
            "setBeats" -> {
                val beats = maxOf(1, call.argument<Number>("beats")?.toInt() ?: 4)
                synchronized(lock) {
                    beatsPerBar = beats
                    // Wraps a current beat index that the smaller bar no longer holds.
                    if (plainBeat >= beats) plainBeat = 0
                }
                result.success(null)
            }
            "setVelocities" -> {
                val velocities = call.argument<List<Number>>("velocities") ?: emptyList()
                synchronized(lock) { velocityAccents = toVelocityAccents(velocities) }
                result.success(null)
            }
            "setTempo" -> {
                val bpm = call.argument<Number>("bpm")?.toDouble() ?: 120.0
                synchronized(lock) {
                    val target = sampleRate * 60.0 / maxOf(1.0, bpm)
                    // The next plain beat is put one new interval after the previous beat, but not
                    // before the current block: previous 44100, new interval 14700 and block 50000
                    // give 58800.
                    if (playing) nextBeatTime = maxOf(blockFrame, previousBeatTime + target)
                    beatFrames = target
                    if (scheduled) setBpm(target)
                }
                result.success(null)
            }
            "clockMicros" -> result.success(System.nanoTime() / 1000L)
            "updatePlan" -> {
                val planMap = call.argument<Map<String, Any?>>("plan")
                if (planMap == null) { result.error("INVALID_ARGS", "plan", null); return }
                val newPlan = PlanUtils.parsePattern(planMap)
                // Parsing happens outside the lock; the next scheduled block decides whether to
                // apply it at once or at the next bar.
                synchronized(lock) { nextPlan = newPlan }
                result.success(true)
            }
            "startInput" -> {
                var status: Any? = null
                val recorder = inputRecorder
                if (recorder != null) {
                    if (recorder.isRecording) {
                        status = recorder.status()
                    } else if (recorder.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        val audioManager = recorder.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        // Falls back to 48000 when the output rate property is missing or not a
                        // number.
                        val nativeRate = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)?.toIntOrNull() ?: 48000
                        var record: AudioRecord? = null
                        // Tries the device rate first, then 48000 and 44100 (possibly the same
                        // rate twice), and keeps the first recorder that initializes.
                        for (rate in listOf(nativeRate, 48000, 44100)) {
                            val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
                            if (minBuf <= 0) continue
                            val candidate: AudioRecord? = try {
                                val am = recorder.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                                val unprocessed = am?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
                                // Uses the unprocessed source only when the device reports support
                                // for it.
                                val source = if (unprocessed == "true") MediaRecorder.AudioSource.UNPROCESSED
                                else MediaRecorder.AudioSource.VOICE_RECOGNITION
                                // Buffer is the larger of twice the minimum and rate/10*4 bytes,
                                // which at 48000 Hz is 19200 bytes, or 4800 four-byte float
                                // samples.
                                AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, maxOf(minBuf * 2, rate / 10 * 4))
                            } catch (e: Exception) {
                                null
                            }
                            if (candidate == null) continue
                            if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                                recorder.sampleRate = rate
                                record = candidate
                                break
                            }
                            // Recorders that fail to initialize are released before the next rate
                            // is tried.
                            candidate.release()
                        }
                        val active = record
                        if (active != null) {
                            val started = try {
                                active.startRecording()
                                true
                            } catch (e: Exception) {
                                active.release()
                                false
                            }
                            if (started) {
                                // A recorder that did not actually enter the recording state is
                                // released and reported as a null status.
                                if (active.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                                    active.release()
                                } else {
                                    recorder.isRecording = true
                                    // The new state value marks this read loop's session.
                                    recorder.state++
                                    val session = recorder.state
                                    val rate = recorder.sampleRate
                                    val thread = Thread(AudioReadLoop(recorder, active, rate, session), "metronome_engine.input")
                                    thread.priority = Thread.MAX_PRIORITY
                                    thread.start()
                                    status = recorder.status()
                                }
                            }
                        }
                    }
                }
                // Null when there is no recorder, no permission or no working AudioRecord.
                result.success(status)
            }
            "stopInput" -> {
                val recorder = inputRecorder
                if (recorder != null) {
                    recorder.isRecording = false
                    // Bumping state ends the read loop's session just as detaching does.
                    recorder.state++
                }
                result.success(null)
            }
            "stop", "dispose" -> {
                // Dropping all voices silences the output from the next block, and pending plan
                // edits stay as they are.
                synchronized(lock) { playing = false; scheduled = false; voiceCount = 0 }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

}

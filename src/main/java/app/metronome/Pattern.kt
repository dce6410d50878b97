package app.metronome

/**
 * A metronome plan as PlanUtils.parsePattern reads it: up to 16 beats of up to 16 steps (offsets
 * in beats from the beat), up to five evenly spread layers, an input (clave) cycle, a gap cycle, a
 * fade cycle and a tempo ramp.
 */
class Pattern {
    var bpm = 120.0
    var beats = 1
    val stepsPerBeat = IntArray(16)
    val stepOffsets = DoubleArray(16 * 16)
    val stepVelocities = IntArray(16 * 16)
    /** -1 takes the beat or offbeat sound. */
    val stepSounds = IntArray(16 * 16) { -1 }
    var beatSound = 0
    var offbeatSound = 0
    var beatGain = 1f
    var offbeatGain = 1f
    var countInBars = 0

    var gapPlayBars = 0
    var gapMuteBars = 0
    /** Out of 2^32: the share of beats muted at random. */
    var randomMuteThreshold = 0L
    var fadeCycleBars = 0
    var fadeAfterBeats = 0

    var rampEnabled = false
    var rampStart = 120.0
    /** The goal tempo of the ramp. */
    var rampEnd = 120.0
    var rampEveryBars = 4
    var rampStep = 0.0
    /** At the goal: 0 holds, 1 jumps back to the start tempo, 2 ramps back. */
    var rampEndMode = 0

    var layerCount = 0
    val layerDivisions = IntArray(5)
    val layerSounds = IntArray(5)
    val layerFirstVelocities = IntArray(5)
    val layerVelocities = IntArray(5)
    val layerEnabled = BooleanArray(5)
    val layerGains = FloatArray(5)

    var inputEnabled = false
    var inputStepsPerBeat = 2
    var inputLength = 16
    val inputSteps = BooleanArray(128)
    var inputSound = 0
    var inputVelocity = 3
    var inputGain = 1f
    var inputAudible = true
}

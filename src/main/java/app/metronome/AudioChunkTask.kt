package app.metronome

/**
 * Sends one chunk of microphone samples to Dart as `onInput {micros, rate, samples}`, where micros
 * is the time of its first sample on the clockMicros clock. Chunks that arrive after input was
 * stopped are dropped.
 */
internal class AudioChunkTask(
    val recorder: AudioRecorder,
    val startMicros: Double,
    val sampleRate: Int,
    val samples: FloatArray,
) : Runnable {
    override fun run() {
        if (!recorder.isRecording) return
        recorder.channel.invokeMethod(
            "onInput",
            mapOf("micros" to startMicros, "rate" to sampleRate, "samples" to samples),
        )
    }
}

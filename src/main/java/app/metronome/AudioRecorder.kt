/*
 * Holds the state shared with AudioReadLoop: the main-thread handler it posts chunks to, the
 * sample rate and the session state that keeps it running.
 */
package app.metronome

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.audio.AudioRouteUtils
import io.flutter.plugin.common.MethodChannel

class AudioRecorder(
    val context: Context,
    val channel: MethodChannel,
) {
    val handler = Handler(Looper.getMainLooper())
    var sampleRate = 48000
    /**
     * Volatile because the reading thread checks it on each pass of its loop.
     */
    @Volatile
    var state = 0
    var isRecording = false

    fun status(): Map<String, Any?> = mapOf(
        "rate" to sampleRate.toDouble(),
        "route" to AudioRouteUtils.routeName(context),
        "inputLatency" to 0.0,
        "outputLatency" to 0.0,
    )

}

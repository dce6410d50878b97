/*
 * Exposes SynthEngine to Dart through the partial_synth method channel. Calls retarget the 32
 * sustained partials, strike decaying ones, fade partials out, and record whether a key is held.
 * Every engine mutation and every change to holding, threadRunning and generation happens under
 * lock. startRenderThread passes the plugin itself and a generation snapshot to DispatchTask, and
 * generation is also incremented on detach and dispose.
 */
package synth

import app.audio2.DispatchTask
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Flutter plugin driving [SynthEngine] over the "partial_synth" method channel.
 */
class PartialSynthPlugin : FlutterPlugin, MethodChannel.MethodCallHandler
{
    lateinit var channel: MethodChannel
    val lock = Any()
    // The rate is fixed at 44100 Hz, and the second values passed to strike and stopAll are
    // converted to samples at this rate.
    val engine = SynthEngine(44100.0)

    var holding = false      // is the key held
    var threadRunning = false
    var generation = 0       // bumped when a render thread starts and on stop

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "partial_synth")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(lock) { engine.fadeOut(0.01); ++generation }
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // (re)target the sustained partials
            "setVoice" -> {
                // A missing or unconvertible argument becomes an empty array, which makes
                // setPartials fade all 32 sustained slots.
                val freqs = call.argument<Any>("frequencies").toDoubleArray()
                val amps = call.argument<Any>("amplitudes").toDoubleArray()
                synchronized(lock) { engine.setPartials(freqs, amps) }
                startRenderThread()
                result.success(true)
            }

            // one-shot partials that decay on their own
            "strike" -> {
                val parts = call.argument<Any>("partials").toDoubleArray()
                synchronized(lock) {
                    var i = 0
                    // Values come in groups of five: frequency, amplitude, and hold, release and
                    // delay seconds. A trailing incomplete group is ignored, so 12 values give two
                    // strikes.
                    while (i + 4 < parts.size) {
                        engine.strikePartial(
                            parts[i], parts[i + 1].toFloat(),
                            parts[i + 2], parts[i + 3], parts[i + 4]
                        )
                        i += 5
                    }
                }
                startRenderThread()
                result.success(true)
            }

            // key held or released
            "hold" -> {
                val on = call.argument<Boolean>("on") ?: false
                synchronized(lock) { holding = on }
                // A release only clears holding and replies null, while a press also makes sure
                // the render thread is started.
                var reply: Boolean? = null
                if (on) {
                    startRenderThread()
                    reply = true
                }
                result.success(reply)
            }

            // fade the sustained partials out
            "releaseVoice" -> {
                // Only the first 32 slots are changed, the ones setPartials drives, so struck
                // partials above them keep decaying.
                synchronized(lock) { for (i in 0 until 32) engine.partials[i].targetAmplitude = 0f }
                result.success(null)
            }

            // fade everything out
            "stopAll" -> {
                // Number accepts either an int or a double from Dart, and a missing fade defaults
                // to 0.03 seconds.
                val fade = call.argument<Number>("fade")?.toDouble() ?: 0.03
                synchronized(lock) { engine.fadeOut(fade) }
                result.success(null)
            }

            "dispose" -> {
                synchronized(lock) { holding = false; engine.fadeOut(0.01); ++generation }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    companion object {
        private fun Any?.toDoubleArray(): DoubleArray = when (this)
        {
            is DoubleArray -> this
            is List<*> -> DoubleArray(this.size) { (this[it] as? Number)?.toDouble() ?: 0.0 }
            else -> DoubleArray(0)
        }
    }

    fun startRenderThread() {
        val gen = Ref.IntRef()
        synchronized(lock) {
            // The check and the flag are set together under lock, so concurrent calls start at
            // most one thread while threadRunning stays true; the thread itself is created outside
            // the lock.
            if (threadRunning) return
            gen.element = ++generation
            threadRunning = true
        }
        Thread(DispatchTask(5, this, gen), "partial_synth").apply { priority = Thread.MAX_PRIORITY }.start()
    }
}

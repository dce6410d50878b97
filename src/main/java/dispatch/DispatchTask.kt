package dispatch

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.ParcelUuid
import android.os.SystemClock

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.impl.CameraStateRegistry
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.SilentAudioStream
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.util.Consumer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.window.area.WindowAreaControllerImpl
import androidx.window.area.WindowAreaPresentationSessionCallback
import androidx.window.area.WindowAreaSessionCallback
import androidx.window.layout.adapter.extensions.ExtensionWindowBackendApi0

import d1.U_2

import io.flutter.plugin.platform.PlatformViewsController

import maps.MapUtils

import app.midi.MidiInputPlugin
import app.metronome.AudioPlayer
import tasks.DelayedAction
import executor.ExecutorQueue
import encoder.AudioEncoderSession
import encoder.CodecCallback
import track.TrackSink
import queue.PendingQueue
import pending.PendingAction
import sync.SemaphoreHolder
import m0.f
import pdf.PdfViewHolder
import s2.d

/**
 * Runs one of several actions picked by kind. target must be the type that kind casts it to, or
 * run throws ClassCastException.
 */
class DispatchTask(val target: Any, val kind: Int) : Runnable {

    override fun run() {

        when (kind) {
            0 -> {
                val holder = target as SessionHolder

                val action = DelayedAction(holder, 5)
                holder.executor.execute(action)
            }

            1 -> {
                val session = target as AudioEncoderSession

                // Example: 48000 Hz stereo gives 16 / 8 × 48000 × 2 × 1e-6 = 0.192 bytes per
                // microsecond.
                val format = session.format
                val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                // 16-bit PCM: bytes per microsecond
                session.bytesPerMicro = 16 / 8f * sampleRate * channels * 1e-6f

                var codec: MediaCodec? = null
                var error: Exception? = null

                try {
                    codec = MediaCodec.createByCodecName(session.codecName)
                    val callback = CodecCallback(session)
                    // The callback must be set before configure so the codec runs in asynchronous
                    // mode, with its callbacks delivered on the session's looper.
                    codec.setCallback(callback, Handler(session.looper))
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    codec.start()

                    // The sink is created after the codec has started, so a failure here still
                    // reaches the release below.
                    val sink: TrackSink = session.sinkFactory.createSink(session.trackSource.trackId)

                    // The session gets the codec and sink only after every step has succeeded. The
                    // return skips the release and error report.
                    session.codec = codec
                    session.track = sink
                    return
                } catch (e: Exception) {
                    error = e
                }

                // codec is still null when createByCodecName itself threw.
                if (codec != null) {
                    codec.release()
                }

                // This is reached only through the catch, so error is set.
                session.reportError(error!!)
            }

            2 -> {
                val control = target as Camera2CameraControl

                Camera2CameraControl.d(control)
            }

            3 -> {
                val listener = target as CameraStateRegistry.OnOpenAvailableListener

                listener.onOpenAvailable()
            }

            4 -> {
                val listener = target as CameraStateRegistry.OnConfigureAvailableListener

                listener.onConfigureAvailable()
            }

            5 -> {
                val item = target as U_2

                DeferrableSurfaces.b(item)
            }

            6 -> {
                val completer = target as CallbackToFutureAdapter.Completer<Any>

                Futures.g(completer)
            }

            7 -> {
                val p = target as DualSurfaceProcessor

                DualSurfaceProcessor.d(p)
            }

            8 -> {
                val n = target as DualSurfaceProcessorNode

                DualSurfaceProcessorNode.a(n)
            }

            9 -> {
                val p = target as ProcessCameraProvider

                ProcessCameraProvider.b(p)
            }

            10 -> {
                val c = target as AudioStream.AudioStreamCallback

                SilentAudioStream.a(c)
            }

            11 -> {
                val c = target as DefaultAnalyticsCollector

                DefaultAnalyticsCollector.R(c)
            }

            12 -> {
                val s = target as SsMediaSource

                SsMediaSource.a(s)
            }

            13 -> {
                val a = target as AdsMediaSource

                AdsMediaSource.d(a)
            }

            14 -> {
                val s = target as WindowAreaPresentationSessionCallback

                WindowAreaControllerImpl.b(s)
            }

            15 -> {
                val s = target as WindowAreaSessionCallback

                WindowAreaControllerImpl.a(s)
            }

            16 -> {
                val s = target as WindowAreaControllerImpl.RearDisplaySessionConsumer

                WindowAreaControllerImpl.RearDisplaySessionConsumer.b(s)
            }

            17 -> {
                val c = target as Consumer<Any>

                ExtensionWindowBackendApi0.a(c)
            }

            18 -> {
                val player = target as AudioPlayer

                val now = SystemClock.uptimeMillis()
                var outCount = 0
                var nextTime = -1L
                // Drain the due events from the ring buffer under the lock, then report them to Flutter.
                synchronized(player.lock) {
                    // head and tail are running counters masked into a 1024-slot ring. Equal
                    // counters mean the queue is empty.
                    while (player.queueHead != player.queueTail) {
                        val entry = player.queueHead and 1023
                        val time = player.queueTimes[entry]
                        // Stops at the first entry that is not yet due. It stays queued, and its
                        // time becomes the next wake-up.
                        if (time > now) {
                            nextTime = time
                            break
                        }
                        // Due entries are copied to arrays indexed from 0 so the channel calls
                        // below can run after the lock is released.
                        player.queueRoles[outCount] = player.queueFrames[entry]
                        player.queueVoices[outCount] = player.queueSessions[entry]
                        player.queueVelocities[outCount] = player.queueStarts[entry]
                        player.queueSounds[outCount] = player.queueFlags[entry]
                        player.queueIndexes[outCount] = player.queueBeats[entry]
                        player.queueCounts[outCount] = player.queueSteps[entry]
                        player.queueKinds[outCount] = player.queueLayers[entry]
                        player.queueMuted[outCount] = player.queueAccents[entry]
                        player.queueDelays[outCount] = player.queueSubTimes[entry]
                        player.queuePitches[outCount] = player.queueGains[entry]
                        outCount++
                        player.queueHead++
                    }
                }
                // The channel calls run outside the lock, so the lock is not held while they
                // execute.
                for (index in 0 until outCount) {
                    // Role 1 reports a slot and role 2 a tempo change. Every other role reports a
                    // beat.
                    when (player.queueRoles[index]) {
                        1 -> {
                            player.channel.invokeMethod("onSlot", MapUtils.mapOfPairs(
                                d("track", player.queueIndexes[index]),
                                d("bar", player.queueVelocities[index]),
                                d("beat", player.queueVoices[index]),
                                d("slot", player.queueCounts[index]),
                                d("level", player.queueKinds[index]),
                                d("audible", player.queueMuted[index]),
                                d("micros", player.queueDelays[index]),
                                d("session", player.queueSounds[index])
                            ))
                        }

                        2 -> {
                            player.channel.invokeMethod("onTempo", MapUtils.mapOfPairs(
                                d("bpm", player.queuePitches[index]),
                                d("bar", player.queueVelocities[index]),
                                d("session", player.queueSounds[index])
                            ))
                        }

                        else -> {
                            player.channel.invokeMethod("onBeat", MapUtils.mapOfPairs(
                                d("beat", player.queueVoices[index]),
                                d("bar", player.queueVelocities[index]),
                                d("session", player.queueSounds[index])
                            ))
                        }
                    }
                }
                // nextTime stays -1 when every queued entry was due, and then no tick is
                // scheduled. Removing the old callback first leaves at most one pending tick.
                if (nextTime >= 0L) {
                    player.handler.removeCallbacks(player.tickRunnable)
                    player.handler.postAtTime(player.tickRunnable, nextTime)
                }
            }

            19 -> {
                val serviceUuid: ParcelUuid = MidiInputPlugin.SERVICE_UUID
                (target as MidiInputPlugin).stopScan()
            }

            20 -> {
                val q = target as PendingQueue

                // A job can set q.current, which stops the loop. A job is removed only after it
                // returns, so it is still at index 0 while it runs, and a job that throws stays
                // queued.
                while (!q.pending.isEmpty() && q.current == null) {
                    val job = q.pending.get(0) as PendingAction

                    job.runnable.run()
                    q.pending.removeAt(0)
                }
            }

            21 -> {
                val c = target as PlatformViewsController

                PlatformViewsController.b(c)
            }

            22 -> {
                val semaphore = (target as SemaphoreHolder).semaphore
            }

            23 -> {
                val pdfView = target as f
                // Failures are logged rather than rethrown, so disposing never throws from here.
                try {
                    pdfView.q()
                } catch (e: Exception) {
                    android.util.Log.w("FlutterPDFView", "dispose recycle", e)
                }
            }

            else -> {
                val holder = target as PdfViewHolder

                // Nothing is done once handled is set, or when there is no view.
                if (!holder.handled) {
                    val pdfView = holder.view
                    try {
                        if (pdfView != null) {
                            pdfView.n()
                            pdfView.invalidate()
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("FlutterPDFView", "onFlutterViewAttached", e)
                    }
                }
            }
        }
        return

    }

}

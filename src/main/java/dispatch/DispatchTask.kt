/*
 * Runs one of two deferred jobs, chosen by kind, as a Runnable. For kind 18 it takes the events in
 * an AudioPlayer's time-stamped ring queue that are due by now and copies them into the player's
 * drain arrays while holding player.lock. After releasing the lock it sends each event over the
 * player's channel, then reposts the player's tick runnable for the next pending event time. Kind
 * 19 stops a MidiInputPlugin Bluetooth scan, and any other kind does nothing.
 */
package dispatch

import android.os.SystemClock

import app.midi.MidiInputPlugin
import app.metronome.AudioPlayer

/**
 * target is cast to the type that kind implies, so a mismatched pair throws ClassCastException
 * when run.
 */
class DispatchTask(val target: Any, val kind: Int) : Runnable {

    override fun run() {

        when (kind) {
            18 -> {
                val player = target as AudioPlayer

                // uptimeMillis is the clock Handler.postAtTime uses, so comparing queue times with
                // now and posting nextTime both need queue times on this clock.
                val now = SystemClock.uptimeMillis()
                var outCount = 0
                var nextTime = -1L
                // Drain the due events from the ring buffer under the lock, then report them to Flutter.
                synchronized(player.lock) {
                    // Head and tail are free-running counters compared raw; only the array slot is
                    // masked, so entries leave in insertion order.
                    while (player.queueTail != player.queueHead) {
                        val entry = player.queueTail and AudioPlayer.QUEUE_MASK
                        val time = player.queueTimes[entry]
                        // Stops at the first entry not yet due and keeps its time for
                        // rescheduling; entries behind it stay queued even if their times have
                        // passed.
                        if (time > now) {
                            nextTime = time
                            break
                        }
                        player.drainTypes[outCount] = player.queueTypes[entry]
                        player.drainIndices[outCount] = player.queueIndices[entry]
                        player.drainBars[outCount] = player.queueBars[entry]
                        player.drainSessions[outCount] = player.queueSessions[entry]
                        player.drainLayers[outCount] = player.queueLayers[entry]
                        player.drainSteps[outCount] = player.queueSteps[entry]
                        player.drainVelocities[outCount] = player.queueVelocities[entry]
                        player.drainAudible[outCount] = player.queueAudible[entry]
                        player.drainMicros[outCount] = player.queueMicros[entry]
                        player.drainBpm[outCount] = player.queueBpm[entry]
                        outCount++
                        player.queueTail++
                    }
                }
                // Channel calls happen after the lock is released and read only the drain arrays
                // filled above.
                for (index in 0 until outCount) {
                    // Type 1 reports a slot, type 2 a tempo change, and every other type a beat.
                    when (player.drainTypes[index]) {
                        1 -> {
                            player.channel.invokeMethod("onSlot", hashMapOf(
                                "track" to player.drainLayers[index],
                                "bar" to player.drainBars[index],
                                "beat" to player.drainIndices[index],
                                "slot" to player.drainSteps[index],
                                "level" to player.drainVelocities[index],
                                "audible" to player.drainAudible[index],
                                "micros" to player.drainMicros[index],
                                "session" to player.drainSessions[index]
                            ))
                        }

                        2 -> {
                            player.channel.invokeMethod("onTempo", hashMapOf(
                                "bpm" to player.drainBpm[index],
                                "bar" to player.drainBars[index],
                                "session" to player.drainSessions[index]
                            ))
                        }

                        else -> {
                            player.channel.invokeMethod("onBeat", hashMapOf(
                                "beat" to player.drainIndices[index],
                                "bar" to player.drainBars[index],
                                "session" to player.drainSessions[index]
                            ))
                        }
                    }
                }
                // nextTime stays -1 when the queue ran empty, so no tick is posted; otherwise
                // removing first leaves a single pending tick at that time.
                if (nextTime >= 0L) {
                    player.handler.removeCallbacks(player.tickRunnable)
                    player.handler.postAtTime(player.tickRunnable, nextTime)
                }
            }

            19 -> {
                (target as MidiInputPlugin).stopBluetoothScan()
            }

        }
        return

    }

}

/*
 * Turns raw MIDI bytes from one device into note-on, note-off and control-change maps tagged with
 * its device id, then posts each non-empty batch to the plugin's handler for emitMidi. Running
 * status and partly collected data bytes persist across onSend calls. A message split over two
 * deliveries is therefore still completed, and bare data bytes reuse the last channel status.
 */
package app.midi

import android.media.midi.MidiReceiver

class MidiInputReceiver(
    private val manager: MidiInputPlugin,
    private val deviceId: String
) : MidiReceiver() {
    /**
     * Last channel status byte, or 0 when there is none; data bytes are dropped while it is 0.
     */
    private var runningStatus = 0
    private var dataCount = 0
    private val dataBytes = IntArray(2)

    override fun onSend(msg: ByteArray, offset: Int, count: Int, timestamp: Long) {
        val events = ArrayList<Map<String, Any?>>()
        var i = offset
        val end = offset + count
        while (i < end) {
            val b = msg[i].toInt() and 0xff
            // real-time bytes (0xf8 and up) are skipped, system messages clear the running status
            when {
                b < 0xf8 -> when {
                    b >= 0x80 -> {
                        // Any new status byte restarts data collection, e.g. 0x93 makes running
                        // status note-on on channel 3.
                        runningStatus = if (b >= 0xf0) 0 else b
                        dataCount = 0
                    }

                    runningStatus != 0 -> {
                        dataBytes[dataCount++] = b
                        // program change and channel pressure carry a single data byte
                        val expected = when (runningStatus and 0xf0) {
                            0xc0, 0xd0 -> 1
                            else -> 2
                        }
                        // Example: 0x90 0x3c 0x40 gives note 60, velocity 64 on channel 0, and a
                        // following 0x3c 0x00 reuses 0x90 as a second note-on.
                        if (dataCount == expected) {
                            dataCount = 0
                            val d0 = dataBytes[0]
                            val d1 = dataBytes[1]
                            val channel = runningStatus and 0x0f
                            // Only note-on, note-off and control change produce events; other
                            // channel messages are counted for length and then dropped, and a
                            // note-on with velocity 0 is still reported as "on".
                            val event = when (runningStatus and 0xf0) {
                                0x90 -> mapOf(
                                    "t" to "on",
                                    "note" to d0,
                                    "vel" to d1,
                                    "ch" to channel,
                                    "dev" to deviceId
                                )

                                0x80 -> mapOf(
                                    "t" to "off",
                                    "note" to d0,
                                    "ch" to channel,
                                    "dev" to deviceId
                                )

                                0xb0 -> mapOf(
                                    "t" to "cc",
                                    "cc" to d0,
                                    "v" to d1,
                                    "ch" to channel,
                                    "dev" to deviceId
                                )

                                else -> null
                            }
                            event?.let { events.add(it) }
                        }
                    }
                }
            }
            i += 1
        }

        if (events.isEmpty()) return
        // Events are posted rather than emitted here, so emitMidi runs on the handler's thread
        // instead of the thread calling onSend.
        manager.handler.post {
            manager.emitMidi(events)
        }
    }
}

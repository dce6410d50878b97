/*
 * Groups an opened MIDI device with its output port and receiver.
 */
package app.midi

import android.media.midi.MidiDevice
import android.media.midi.MidiOutputPort

class MidiConnection(
    val device: MidiDevice,
    val outputPort: MidiOutputPort,
    val receiver: MidiInputReceiver
)

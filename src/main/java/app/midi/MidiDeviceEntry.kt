/*
 * One device-table record; midiInfo and bluetoothDevice are each nullable, so either may be
 * absent.
 */
package app.midi

import android.bluetooth.BluetoothDevice
import android.media.midi.MidiDeviceInfo

class MidiDeviceEntry(
    val deviceId: String,
    var deviceName: String,
    val address: String?,
    var midiInfo: MidiDeviceInfo?,
    var bluetoothDevice: BluetoothDevice?
)

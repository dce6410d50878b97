/*
 * Keeps the plugin's device table in step with the system MIDI service: added devices are
 * registered, removed ones have their port closed and their MIDI info cleared, and listeners are
 * notified after each change.
 */
package app.midi

import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.M)
class MidiDeviceCallback(
    private val manager: MidiInputPlugin
) : MidiManager.DeviceCallback() {
    override fun onDeviceAdded(device: MidiDeviceInfo) {
        manager.addDevice(device)
        manager.notifyDevices()
    }

    override fun onDeviceRemoved(device: MidiDeviceInfo) {
        val deviceId = MidiInputPlugin.getDeviceId(device)
        manager.closePort(deviceId)
        val entry = manager.devices[deviceId]
        if (entry != null) {
            entry.midiInfo = null
            // An entry that still has a Bluetooth device stays in the table with midiInfo set to
            // null.
            if (entry.bluetoothDevice == null) {
                manager.devices.remove(deviceId)
            }
        }
        manager.notifyDevices()
    }
}

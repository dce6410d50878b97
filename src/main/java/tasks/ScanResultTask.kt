package tasks

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import app.midi.MidiDeviceEntry
import app.midi.MidiInputPlugin

/**
 * On the main thread: lists a Bluetooth MIDI device that the scan found, under the same id that
 * its MidiDeviceInfo would get, and tells Dart the devices. A device listed already keeps its
 * entry and gains the BluetoothDevice it may lack.
 */
class ScanResultTask(
    val plugin: MidiInputPlugin,
    val id: String,
    val device: BluetoothDevice,
    val result: ScanResult,
    val kind: Int,
) : Runnable {
    override fun run() {
        val listed = plugin.devices[id]
        if (listed != null) {
            if (listed.bluetoothDevice == null) listed.bluetoothDevice = device
            return
        }
        val name = result.scanRecord?.deviceName
            ?: try {
                device.name
            } catch (_: SecurityException) {
                null
            }
            ?: "Bluetooth MIDI"
        plugin.devices[id] = MidiDeviceEntry(id, name, "bluetooth", null, device)
        plugin.notifyDevices()
    }
}

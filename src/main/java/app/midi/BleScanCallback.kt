/*
 * Passes every Bluetooth LE scan result, single or batched, to MidiInputPlugin.handleScanResult
 * along with the plugin instance; on a failed scan it logs the error code and stops the plugin's
 * Bluetooth scan.
 */
package app.midi

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class BleScanCallback(
    private val manager: MidiInputPlugin
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        MidiInputPlugin.handleScanResult(manager, result)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { MidiInputPlugin.handleScanResult(manager, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        android.util.Log.w("midi_input", "scan failed: $errorCode")
        manager.stopBluetoothScan()
    }
}

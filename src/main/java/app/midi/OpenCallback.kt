package app.midi

import android.media.midi.MidiDevice
import android.media.midi.MidiManager

/** Hands a device that MidiManager opened (from its info, kind 0, or Bluetooth, kind 1) to the plugin. */
class OpenCallback(val plugin: MidiInputPlugin, val id: String, val kind: Int) : MidiManager.OnDeviceOpenedListener {
    override fun onDeviceOpened(device: MidiDevice?) = plugin.onDeviceOpened(id, device)
}

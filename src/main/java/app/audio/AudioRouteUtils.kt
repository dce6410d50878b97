package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

object AudioRouteUtils {
    /**
     * Names the input the system records from: an attached USB input first, then a Bluetooth
     * headset, a wired headset and the built-in microphone. Null when no input is listed.
     */
    fun routeName(context: Context?): String? {
        val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        val types = audio.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type }
        return when {
            types.any {
                it == AudioDeviceInfo.TYPE_USB_DEVICE || it == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    it == AudioDeviceInfo.TYPE_USB_ACCESSORY
            } -> "usb"
            types.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it == AudioDeviceInfo.TYPE_BLE_HEADSET } -> "bluetooth"
            types.any { it == AudioDeviceInfo.TYPE_WIRED_HEADSET } -> "headset"
            types.any { it == AudioDeviceInfo.TYPE_BUILTIN_MIC } -> "builtIn"
            else -> null
        }
    }
}

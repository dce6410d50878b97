/*
 * Tests a MIDI input plugin through the Dart harness in start.Dart. The harness passes every line
 * it reports to the lambda, which keeps them in lines. events() then reads the JSON events sent on
 * "midi_input/events" and clears the buffer, so each assertion sees only the events since the last
 * read. Four areas are tested: device listing, connecting and playing; Bluetooth permission, scan
 * and connect; byte parsing with running status, done directly on MidiInputReceiver; and how
 * device ids are formed from MidiDeviceInfo.
 */
package app.midi

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.media.midi.MidiDeviceInfo
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Dart

@RunWith(RobolectricTestRunner::class)
class MidiInputTest {
    private val lines = ArrayList<String>()
    private val dart = Dart { lines.add(it) }
    /**
     * This is the id expected for the USB device the test environment offers. The form is "midi:"
     * plus the name plus the device type number, and TYPE_USB is 1 (compare
     * idsFollowTheTransport).
     */
    private val keys = "midi:Stand-in Keys:1"

    @Before
    fun launch() {
        // The test launches first and subscribes to the event stream before each test, so later
        // events reach lines.
        dart.launch()
        dart.listen("midi_input/events")
    }

    /**
     * Element 1 of the harness reply is the method's result, and the !! makes a missing reply fail
     * the test at once.
     */
    private fun call(method: String, arguments: Any? = null) = dart.call("midi_input", method, arguments)!![1]

    /**
     * This clears all buffered lines, replies included, not only the events it returns.
     */
    private fun events() = lines.filter { it.startsWith("event midi_input/events ") }
        .map { Dart.parse(it.substringAfter("events ")) as Map<*, *> }.also { lines.clear() }

    /**
     * The bytes arrive as Ints so that status bytes above 0x7F can be written plainly; toByte
     * wraps 0x93 to -109.
     */
    private fun notes(vararg bytes: Int) = dart.midi(ByteArray(bytes.size) { bytes[it].toByte() })

    @Test
    fun devicesConnectAndPlay() {
        assertEquals(true, call("start"))
        assertEquals(listOf(mapOf("id" to keys, "name" to "Stand-in Keys", "transport" to "usb", "connected" to true)),
            events().last()["list"])
        // The low nibble of each status byte gives the channel. Here 0x93 is a note-on on channel
        // 3, 0x83 a note-off, and 0xB3 a control change; the expected off event carries no
        // velocity.
        notes(0x93, 60, 100)
        notes(0x83, 60, 0)
        notes(0xB3, 64, 127)
        assertEquals(listOf(
            mapOf("t" to "on", "note" to 60, "vel" to 100, "ch" to 3, "dev" to keys),
            mapOf("t" to "off", "note" to 60, "ch" to 3, "dev" to keys),
            mapOf("t" to "cc", "cc" to 64, "v" to 127, "ch" to 3, "dev" to keys)), events())
        call("disconnect", mapOf("id" to keys))
        notes(0x90, 62, 90)
        // Every event after the disconnect must be a device list. A note event would have no
        // "list" and would fail the cast, so the note sent while disconnected must produce
        // nothing.
        assertEquals(listOf(false), events().map { (it["list"] as List<*>).map { d -> (d as Map<*, *>)["connected"] } }.flatten())
        assertEquals(true, call("connect", mapOf("id" to keys)))
        notes(0x90, 62, 90)
        assertEquals("on", events().last()["t"])
    }

    @Test
    fun bluetoothPairingAsksScansAndConnects() {
        dart.call("midi_input", "pairBluetooth")
        // The reply to pairBluetooth comes only after the permission answer, which is why it is
        // read from lines.last() here.
        dart.answerPermissions(false, listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
        assertEquals("reply midi_input pairBluetooth \"denied\"", lines.last())
        dart.call("midi_input", "pairBluetooth")
        dart.answerPermissions(true, listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
        assertEquals("reply midi_input pairBluetooth \"started\"", lines.last())
        assertEquals(mapOf("t" to "scan", "on" to true), events().last())
        // A scanned device is listed as "bt:" plus its address, and it stays unconnected until
        // connect is called.
        dart.scanResult("00:11:22:33:44:55", "Trio")
        val listed = (events().last()["list"] as List<*>).last() as Map<*, *>
        assertEquals(mapOf("id" to "bt:00:11:22:33:44:55", "name" to "Trio", "transport" to "bluetooth", "connected" to false), listed)
        assertEquals(true, call("connect", mapOf("id" to "bt:00:11:22:33:44:55")))
        notes(0x90, 48, 30)
        assertEquals(mapOf("t" to "on", "note" to 48, "vel" to 30, "ch" to 0, "dev" to "bt:00:11:22:33:44:55"), events().last())
        call("stopBluetoothScan")
        assertEquals(mapOf("t" to "scan", "on" to false), events().last())
        // Both a malformed Bluetooth id and an unknown MIDI id must give false, not an error.
        assertEquals(false, call("connect", mapOf("id" to "bt:not-an-address")))
        assertEquals(false, call("connect", mapOf("id" to "midi:nothing:9")))
    }

    @Test
    fun messagesAreParsedWithRunningStatus() {
        val plugin = dart.activity.flutterEngine.plugins.get(MidiInputPlugin::class.java) as MidiInputPlugin
        // This sink writes straight into lines, so the events skip the channel prefix that
        // events() filters on.
        plugin.eventSink = object : io.flutter.plugin.common.EventChannel.EventSink {
            override fun success(event: Any?) { lines.add(Dart.json(event)) }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        }
        val receiver = MidiInputReceiver(plugin, "d")
        // Several messages, running status, a real-time clock byte inside one, a program change,
        // a note-on with velocity 0, and a system message that clears the running status.
        val bytes = intArrayOf(0x90, 60, 100, 62, 0xF8, 101, 0xC1, 5, 0x90, 64, 0, 0xF0, 65, 66, 0xB0, 7, 90)
        receiver.send(ByteArray(bytes.size) { bytes[it].toByte() }, 0, bytes.size)
        // This gives the work queued by send a chance to reach the sink before lines is compared.
        dart.idle(0)
        assertEquals(listOf(
            """{"t":"on","note":60,"vel":100,"ch":0,"dev":"d"}""", """{"t":"on","note":62,"vel":101,"ch":0,"dev":"d"}""",
            """{"t":"on","note":64,"vel":0,"ch":0,"dev":"d"}""", """{"t":"cc","cc":7,"v":90,"ch":0,"dev":"d"}"""), lines)
    }

    @Test
    fun idsFollowTheTransport() {
        // The arguments are type, id 3, no input ports, one output port "o", properties, not
        // private, protocol 0. Only the type and the properties change between cases.
        fun info(type: Int, properties: Bundle) = MidiDeviceInfo(type, 3, 0, 1, arrayOf(), arrayOf("o"), properties, false, 0)
        val bluetooth = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
            .adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        assertEquals("bt:AA:BB:CC:DD:EE:FF", MidiInputPlugin.getDeviceId(info(MidiDeviceInfo.TYPE_BLUETOOTH,
            Bundle().apply { putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetooth) })))
        // The trailing number follows the type: TYPE_VIRTUAL is 2 and TYPE_USB is 1. A virtual
        // device is named by PROPERTY_NAME and a USB device by PROPERTY_PRODUCT, and "MIDI" is
        // used when neither is set.
        assertEquals("midi:Pad:2", MidiInputPlugin.getDeviceId(info(MidiDeviceInfo.TYPE_VIRTUAL,
            Bundle().apply { putString(MidiDeviceInfo.PROPERTY_NAME, "Pad") })))
        assertEquals("midi:Maker:1", MidiInputPlugin.getDeviceId(info(MidiDeviceInfo.TYPE_USB,
            Bundle().apply { putString(MidiDeviceInfo.PROPERTY_PRODUCT, "Maker") })))
        assertEquals("midi:MIDI:1", MidiInputPlugin.getDeviceId(info(MidiDeviceInfo.TYPE_USB, Bundle())))
    }
}

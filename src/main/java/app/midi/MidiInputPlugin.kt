/*
 * Bridges the Android MIDI service to Flutter: Dart commands on "midi_input" drive device
 * discovery, opening, closing and Bluetooth LE scanning, and results flow back as maps on the
 * event sink. start obtains the MidiManager, registers deviceCallback and feeds every present
 * device to addDevice, which keys it with getDeviceId and calls openDevice. openDevice asks the
 * MidiManager to open the device asynchronously, and onDeviceOpened then attaches a
 * MidiInputReceiver to output port 0. The maps devices, openPorts, opening and disconnected are
 * the shared state, and every change to them ends in a "devices" event built by buildDeviceList.
 * Each MidiManager call is given the main-looper handler.
 */
package app.midi

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.media.midi.MidiDevice
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import dispatch.DispatchTask
import tasks.ScanResultTask

// Lists available MIDI devices, opens them and reports the device list and
// Bluetooth scan state to Dart over "midi_input/events". Bluetooth permissions
// are requested only by the "pairBluetooth" call, which then scans for devices
// advertising SERVICE_UUID. The activity binding is kept to request those
// permissions and receive their result.
class MidiInputPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Set in onAttachedToEngine; as a lateinit property, any use before attachment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    var methodChannel: MethodChannel? = null
    var eventChannel: EventChannel? = null
    /**
     * Null while Dart has no listener; every send uses ?. so events emitted then are dropped, not
     * queued.
     */
    var eventSink: EventChannel.EventSink? = null

    /**
     * Obtained lazily by start and left null on devices without FEATURE_MIDI, in which case
     * openDevice returns without doing anything.
     */
    var midiManager: MidiManager? = null
    /**
     * Makes start register the callback and enumerate devices only once; onDetachedFromEngine
     * clears it.
     */
    var deviceCallbackRegistered = false

    var activity: Activity? = null
    var activityBinding: ActivityPluginBinding? = null
    /**
     * The Result of a pairBluetooth call waiting on the permission dialog; while it is set, a
     * second pairBluetooth is answered "denied" instead of starting another request.
     */
    var pendingPermissionResult: MethodChannel.Result? = null

    // Bluetooth LE scan started by the "pairBluetooth" call.
    var leScanner: BluetoothLeScanner? = null
    var scanCallback: BleScanCallback? = null

    val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by getDeviceId; insertion order fixes the order of the list sent to Dart, so devices
     * appear in the order they were first seen.
     */
    val devices = LinkedHashMap<String, MidiDeviceEntry>()
    /**
     * Presence of an id here is what the device list reports as "connected".
     */
    val openPorts = HashMap<String, MidiConnection>()

    // Ids whose open is in flight.
    val opening = HashSet<String>()

    // Ids closed by "disconnect"; addDevice does not reopen them.
    val disconnected = HashSet<String>()

    // Posted 15 s after a scan starts.
    val scanTimeout = DispatchTask(this, 19)
    /**
     * Registered in start and unregistered in onDetachedFromEngine.
     */
    val deviceCallback = MidiDeviceCallback(this)

    /**
     * Devices with no output ports are skipped because only output port 0 is ever opened. A
     * repeated call for the same id reuses the entry: its transport stays as first recorded, while
     * info and name are refreshed, so an entry created by "connect" with a null midiInfo gains one
     * here.
     */
    fun addDevice(info: MidiDeviceInfo) {
        if (info.outputPortCount == 0) return
        val id = getDeviceId(info)
        val entry = devices.getOrPut(id) {
            val address = when (info.type) {
                MidiDeviceInfo.TYPE_USB -> "usb"
                MidiDeviceInfo.TYPE_BLUETOOTH -> "bluetooth"
                MidiDeviceInfo.TYPE_VIRTUAL -> "virtual"
                else -> "other"
            }
            MidiDeviceEntry(id, getDeviceName(info), address, null, null)
        }
        entry.midiInfo = info
        // Keeps a BluetoothDevice stored earlier, such as the one "connect" got from the adapter,
        // and reads the properties only when none is held.
        entry.bluetoothDevice = entry.bluetoothDevice ?: getBluetoothDevice(info)
        entry.deviceName = getDeviceName(info)
        devices[id] = entry
        // Dart's explicit disconnect outlives the device reappearing; only "connect" clears the
        // mark.
        if (id !in disconnected) {
            openDevice(entry)
        }
    }

    fun getBluetoothAdapter(): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * Removing the entry first makes repeated calls no-ops. Each close step swallows its own
     * exception, so the device is still closed when the port calls fail.
     */
    fun closePort(id: String) {
        val connection = openPorts.remove(id) ?: return
        val port = connection.outputPort
        try {
            port.disconnect(connection.receiver)
            port.close()
        } catch (_: Exception) {
        }
        try {
            connection.device.close()
        } catch (_: Exception) {
        }
    }

    /**
     * "transport" is taken from the entry's address field, which holds "usb", "bluetooth",
     * "virtual" or "other".
     */
    fun buildDeviceList(): ArrayList<Map<String, Any?>> =
        devices.values.mapTo(ArrayList<Map<String, Any?>>()) { entry ->
            mapOf(
                "id" to entry.deviceId,
                "name" to entry.deviceName,
                "transport" to entry.address,
                "connected" to openPorts.containsKey(entry.deviceId),
            )
        }

    fun emitMidi(events: List<Map<String, Any?>>) {
        for (event in events) eventSink?.success(event)
    }

    fun notifyDevices() {
        eventSink?.success(
            mapOf("t" to "devices", "list" to buildDeviceList()),
        )
    }

    /**
     * Clearing opening first lets a later addDevice or "connect" retry the id. A null device means
     * the open failed, so only the list is refreshed.
     */
    fun onDeviceOpened(id: String, device: MidiDevice?) {
        opening.remove(id)
        if (device == null) {
            notifyDevices()
            return
        }
        // Honour a disconnect that landed while the open was in flight.
        if (id in disconnected || openPorts.containsKey(id)) {
            // Also closes a second handle when the id already has an open port, so at most one
            // connection per id is kept.
            try {
                device.close()
            } catch (_: Exception) {
            }
            notifyDevices()
            return
        }
        // A device whose port 0 cannot be opened is closed and stays out of openPorts, so it is
        // listed as not connected.
        val port = device.openOutputPort(0)
        if (port == null) {
            try {
                device.close()
            } catch (_: Exception) {
            }
            notifyDevices()
            return
        }
        val receiver = MidiInputReceiver(this, id)
        // Events from the port go to the receiver, which carries this id.
        port.connect(receiver)
        openPorts[id] = MidiConnection(device, port, receiver)

        // A device opened by id may not be listed yet; add it so the next
        // devices event reports it.
        if (id !in devices) {
            val info = device.info
            val transport = when (info.type) {
                MidiDeviceInfo.TYPE_USB -> "usb"
                MidiDeviceInfo.TYPE_BLUETOOTH -> "bluetooth"
                MidiDeviceInfo.TYPE_VIRTUAL -> "virtual"
                else -> "other"
            }
            devices[id] = MidiDeviceEntry(
                id,
                getDeviceName(info),
                transport,
                info,
                getBluetoothDevice(info),
            )
        }
        notifyDevices()
    }

    /**
     * Skips ids already open or pending, which makes repeated addDevice calls and callback races
     * harmless. A known MidiDeviceInfo is preferred; the BluetoothDevice path is used only without
     * one, and on Android S and later only once BLUETOOTH_CONNECT is granted. If neither applies,
     * nothing is marked and the entry just stays unconnected.
     */
    fun openDevice(entry: MidiDeviceEntry) {
        val midiManager = midiManager ?: return
        if (entry.deviceId in openPorts || entry.deviceId in opening) return
        val midiDeviceInfo = entry.midiInfo
        val bluetoothDevice = entry.bluetoothDevice
        val handler = handler
        try {
            when {
                midiDeviceInfo != null -> {
                    opening.add(entry.deviceId)
                    midiManager.openDevice(midiDeviceInfo, OpenCallback(this, entry.deviceId, 0), handler)
                }
                bluetoothDevice != null && (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                            PackageManager.PERMISSION_GRANTED
                    )
                -> {
                    opening.add(entry.deviceId)
                    midiManager.openBluetoothDevice(bluetoothDevice, OpenCallback(this, entry.deviceId, 1), handler)
                }
            }
        } catch (e: Exception) {
            // Unmarking on a thrown exception keeps the id from being stuck as pending forever.
            opening.remove(entry.deviceId)
            Log.w("midi_input", "open ${entry.deviceId} failed: $e")
        }
    }

    /**
     * Returns false when the MIDI feature or service is missing. The callback is registered before
     * enumerating the present devices; a device reported by both paths is de-duplicated by the
     * getOrPut in addDevice and the opening guard in openDevice. Repeated calls only re-send the
     * device list.
     */
    fun start(): Boolean {
        val context = context
        if (midiManager == null) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)) {
                return false
            }
            midiManager = context.getSystemService(Context.MIDI_SERVICE) as? MidiManager ?: return false
        }
        val manager = midiManager ?: return false
        if (!deviceCallbackRegistered) {
            deviceCallbackRegistered = true
            manager.registerDeviceCallback(deviceCallback, handler)
            for (info in manager.devices) {
                addDevice(info)
            }
        }
        notifyDevices()
        return true
    }

    /**
     * Returns a status string for Dart: "unsupported" without an adapter, "bluetoothOff" when
     * disabled or without a scanner, "denied" on SecurityException, else "started". Any running
     * scan is stopped first, so at most one scan callback is active.
     */
    fun startBluetoothScan(): String {
        val adapter = getBluetoothAdapter() ?: return "unsupported"
        if (!adapter.isEnabled) return "bluetoothOff"
        val scanner = adapter.bluetoothLeScanner ?: return "bluetoothOff"

        stopBluetoothScan()
        val scanCallback = BleScanCallback(this@MidiInputPlugin)
        try {
            val filters = listOf(
                ScanFilter.Builder().setServiceUuid(SERVICE_UUID).build(),
            )
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            scanner.startScan(filters, scanSettings, scanCallback)
        } catch (_: SecurityException) {
            return "denied"
        }
        // Stored only after startScan succeeded, so a denied scan leaves no state for
        // stopBluetoothScan to act on.
        leScanner = scanner
        this.scanCallback = scanCallback
        // Any earlier pending timeout was removed by stopBluetoothScan just above, so only one is
        // ever queued.
        handler.postDelayed(this.scanTimeout, 15_000)
        eventSink?.success(
            mapOf("t" to "scan", "on" to true),
        )
        return "started"
    }

    /**
     * The timeout is removed even when no scan runs; the "scan off" event is sent only when a scan
     * callback was active.
     */
    fun stopBluetoothScan() {
        val handler = handler
        handler.removeCallbacks(scanTimeout)
        val s = scanCallback ?: return
        try {
            leScanner?.stopScan(s)
        } catch (_: Exception) {
        }
        scanCallback = null
        leScanner = null
        eventSink?.success(
            mapOf("t" to "scan", "on" to false),
        )
    }

    // region Lifecycle

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept because it outlives any activity.
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "midi_input").also { it.setMethodCallHandler(this) }
        eventChannel = EventChannel(binding.binaryMessenger, "midi_input/events").also { it.setStreamHandler(this) }
    }

    /**
     * Stops the scan and closes every port before unregistering the device callback; the keys are
     * copied because closePort removes from openPorts while iterating.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        stopBluetoothScan()
        for (id in openPorts.keys.toList()) {
            closePort(id)
        }
        if (deviceCallbackRegistered) {
            try {
                midiManager?.unregisterDeviceCallback(deviceCallback)
            } catch (_: Exception) {
            }
        }
        deviceCallbackRegistered = false
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
    }


    // region ActivityAware

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The listener lets onRequestPermissionsResult receive the dialog outcome for
        // pairBluetooth.
        activity = binding.activity
        this.activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        activity = null
    }

    /**
     * A configuration change rebinds to the new activity the same way a first attach does.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    // endregion

    // region EventChannel.StreamHandler

    override fun onListen(arguments: Any?, eventsSink: EventChannel.EventSink?) {
        eventSink = eventsSink
        // Late listener: push the current list.
        if (deviceCallbackRegistered) {
            notifyDevices()
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // endregion

    // region MethodChannel.MethodCallHandler

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // Replies with the Boolean from start.
                result.success(start())
            }

            "pairBluetooth" -> {
                // Scanning needs both features; otherwise Dart gets "unsupported" without any
                // permission prompt.
                val packageManager = context.packageManager
                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ||
                    !packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)
                ) {
                    result.success("unsupported")
                    return
                }
                // Registers MIDI state before scanning; start's false return is ignored here.
                if (!deviceCallbackRegistered) {
                    start()
                }

                // Android S and later need the scan and connect permissions; earlier versions need
                // fine location for BLE scans.
                val perms = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                    else ->
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                val needed = ArrayList<String>()
                for (s in perms) {
                    if (context.checkSelfPermission(s) == PackageManager.PERMISSION_GRANTED) continue
                    needed.add(s)
                }
                if (needed.isEmpty()) {
                    result.success(startBluetoothScan())
                    return
                }
                val activity = activity
                // Without an activity, or with a request already pending, the call fails fast as
                // "denied".
                if (activity != null && pendingPermissionResult == null) {
                    pendingPermissionResult = result
                    activity.requestPermissions(needed.toTypedArray(), 19785)
                } else {
                    result.success("denied")
                }
            }

            "connect" -> {
                // A true reply means an open was attempted, not that it succeeded; the outcome
                // reaches Dart through a later devices event. An unknown "bt:" id builds an entry
                // from the adapter, while other unknown ids answer false.
                val id = call.argument<String>("id")
                if (id != null && (deviceCallbackRegistered || start())) {
                    // Un-marking lets addDevice reopen this id when the device is reported again.
                    disconnected.remove(id)
                    var entry = devices[id]
                    if (entry == null && id.startsWith("bt:")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            result.success(false)
                            return
                        }
                        val adapter = getBluetoothAdapter()
                        if (adapter == null || !adapter.isEnabled) {
                            result.success(false)
                            return
                        }
                        val remoteDevice = try {
                            // The part after "bt:" must be a valid Bluetooth address, else
                            // getRemoteDevice throws and false is returned.
                            adapter.getRemoteDevice(id.removePrefix("bt:"))
                        } catch (_: IllegalArgumentException) {
                            result.success(false)
                            return
                        }
                        entry = MidiDeviceEntry(
                            id,
                            try {
                                // Reading the name may throw SecurityException; both that and a
                                // null name fall back to "Bluetooth MIDI".
                                remoteDevice.name ?: "Bluetooth MIDI"
                            } catch (_: SecurityException) {
                                "Bluetooth MIDI"
                            },
                            "bluetooth",
                            null,
                            remoteDevice,
                        )
                        devices[id] = entry
                    }
                    if (entry != null) {
                        openDevice(entry)
                        notifyDevices()
                        result.success(true)
                        return
                    }
                }
                result.success(false)
            }

            "disconnect" -> {
                val id = call.argument<String>("id")
                if (id != null) {
                    // Marked before closing so an open still in flight is closed by onDeviceOpened
                    // instead of connecting.
                    disconnected.add(id)
                    closePort(id)
                    notifyDevices()
                }
                result.success(null)
            }

            "stopBluetoothScan" -> {
                stopBluetoothScan()
                result.success(null)
            }

            "devices" -> {
                result.success(buildDeviceList())
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    // endregion

    // region RequestPermissionsResultListener

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        // Only the code passed to requestPermissions in pairBluetooth is handled; false leaves
        // other codes to other listeners.
        if (requestCode != 19785) return false
        // The code is claimed even with no pending call, so a stray result is consumed without a
        // reply.
        val result = pendingPermissionResult ?: return true
        pendingPermissionResult = null
        // An empty grant array, as when the dialog is cancelled, counts as denied.
        val ok = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        result.success(if (ok) startBluetoothScan() else "denied")
        return true
    }

    // endregion


    companion object {
        @JvmField
        val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")

        @JvmStatic
        fun handleScanResult(plugin: MidiInputPlugin, result: ScanResult) {
            // The id matches the "bt:" form from getDeviceId, so a scanned device and its MIDI
            // entry share one key. The work is posted to the main-looper handler that MidiManager
            // callbacks also use.
            val device = result.device ?: return
            val id = "bt:${device.address}"
            plugin.handler.post(ScanResultTask(plugin, id, device, result, 7))
        }

        @JvmStatic
        fun getDeviceName(info: MidiDeviceInfo): String {
            val properties = info.properties
            // Falls back from the name property to the product property, then to "MIDI".
            return properties.getString(MidiDeviceInfo.PROPERTY_NAME) ?: properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT) ?: "MIDI"
        }

        // Bluetooth devices are keyed by address, USB devices by vendor and
        // product id, and any other device by its name and type.
        @JvmStatic
        fun getDeviceId(info: MidiDeviceInfo): String {
            // Bluetooth wins when present. A USB device with vendor 1234 and product 5 gets
            // "usb:1234:5", so two identical USB devices share one id; anything else gets "midi:",
            // its name, ":" and the integer type.
            getBluetoothDevice(info)?.let { return "bt:${it.address}" }

            val usb = info.properties.getParcelable<Parcelable>("usb_device") as? UsbDevice
            if (usb != null) return "usb:${usb.vendorId}:${usb.productId}"
            return "midi:${getDeviceName(info)}:${info.type}"
        }

        /**
         * Null when the property is absent or holds something other than a BluetoothDevice.
         */
        @JvmStatic
        fun getBluetoothDevice(info: MidiDeviceInfo): BluetoothDevice? =
            info.properties.getParcelable<Parcelable>("bluetooth_device") as? BluetoothDevice
    }
}

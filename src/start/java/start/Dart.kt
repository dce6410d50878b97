package start

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.belmedex.jazzlib.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.standin.StandInHost
import org.robolectric.standin.StandInMidi
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/**
 * Plays Dart's part for MainActivity under Robolectric: sends method calls to the app's channels
 * and waits for their answers, listens on event channels, creates platform views, hands the
 * activity intents and permission answers, and prints every call and event the app sends Dart.
 */
class Dart(private val out: (String) -> Unit = ::println) : DartExecutor.DartSide {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val launched: Boolean get() = ::controller.isInitialized
    private val listening = HashSet<String>()
    /** Values saved from answers with `save`, substituted for `{NAME}`. */
    private val saved = HashMap<String, String>()
    private var lastAnswer: Any? = null
    private var answeredRequest: Any? = null
    private var nextViewId = 0

    /** Starts MainActivity with [intent], or as the launcher does. */
    fun launch(intent: Intent? = null) {
        StandInHost.setUp(RuntimeEnvironment.getApplication())
        val launch = (intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setComponent(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        controller = Robolectric.buildActivity(MainActivity::class.java, launch)
        controller.create()
        activity.flutterEngine.dartExecutor.setDartSide(this)
        controller.start().resume()
        idle(0)
    }

    override fun onMessage(channel: String, message: Any?, reply: BinaryMessenger.BinaryReply?) {
        if (channel in listening) {
            val envelope = message as List<*>?
            when {
                envelope == null -> out("event $channel end")
                envelope[0] == "success" -> out("event $channel ${json(envelope[1])}")
                else -> out("event $channel error ${envelope[1]} ${envelope[2]}")
            }
        } else {
            val call = message as MethodCall
            out("dart $channel ${call.method} ${json(call.arguments)}")
            reply?.reply(listOf("success", null))
        }
    }

    /**
     * Sends a method call and, when [wait], waits for its answer, 30 s at most, or until the app
     * asks the user for permissions; an answer that comes later is printed when it comes. Returns
     * the answer's envelope, or null before it comes.
     */
    fun call(channel: String, method: String, arguments: Any? = null, wait: Boolean = true): List<*>? {
        var answered = false
        var envelope: List<*>? = null
        val print = { answer: Any? ->
            answered = true
            envelope = answer as List<*>?
            lastAnswer = envelope?.getOrNull(1)
            when {
                answer == null -> out("notImplemented $channel $method")
                envelope!![0] == "success" -> out("reply $channel $method ${json(envelope!![1])}")
                else -> out("error $channel $method ${envelope!![1]} ${envelope!![2]}")
            }
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (!activity.flutterEngine.dartExecutor.sendFromDart(channel, MethodCall(method, arguments)) { print(it) }) {
            print(null)
        }
        if (!wait) return envelope
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!answered && System.nanoTime() < deadline && shadowOf(activity).lastRequestedPermission === request) idle(2)
        idle(0)
        if (!answered && System.nanoTime() >= deadline) out("noReply $channel $method")
        return envelope
    }

    fun listen(channel: String) {
        listening.add(channel)
        activity.flutterEngine.dartExecutor.sendFromDart(channel, MethodCall("listen", null)) {}
        idle(0)
    }

    /** Creates a platform view of [type] as Dart does, and returns it. */
    fun view(type: String): android.view.View? {
        val factory = activity.flutterEngine.platformViewRegistry.getFactory(type)
        if (factory == null) {
            out("view $type none")
            return null
        }
        val view = factory.create(activity, nextViewId++, null).view
        out("view $type ${view.javaClass.name}")
        return view
    }

    fun intent(intent: Intent) {
        controller.newIntent(intent)
        idle(0)
    }

    /**
     * The user grants or denies [permissions] and so answers the permission request the app made
     * last, if it is still open.
     */
    fun answerPermissions(grant: Boolean, permissions: List<String>) {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        if (grant) application.grantPermissions(*permissions.toTypedArray())
        else application.denyPermissions(*permissions.toTypedArray())
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answeredRequest) {
            answeredRequest = request
            val results = request.requestedPermissions.map {
                if (activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PackageManager.PERMISSION_GRANTED
                else PackageManager.PERMISSION_DENIED
            }.toIntArray()
            // As the system's answer does, this ends the activity's open request.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
        idle(0)
    }

    /** The stand-in Bluetooth scanner finds a MIDI device at [address] named [name]. */
    fun scanResult(address: String, name: String) {
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val device = manager.adapter.getRemoteDevice(address)
        (Shadow.extract(device) as ShadowBluetoothDevice).setName(name)
        val scanner = manager.adapter.bluetoothLeScanner
        val result = ScanResult(device, null, -50, 0L)
        for (callback in (Shadow.extract(scanner) as ShadowBluetoothLeScanner).scanCallbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        idle(0)
    }

    fun midi(bytes: ByteArray) {
        StandInMidi.send(bytes)
        idle(0)
    }

    /** Lets [millis] of real time pass, running main-thread work and keeping the host's clock in step. */
    fun idle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.nanoTime() + millis * 1_000_000L
        var last = System.nanoTime()
        do {
            if (millis > 0) Thread.sleep(1)
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
        } while (now < end)
    }

    fun finish() {
        controller.pause().stop().destroy()
        idle(0)
    }

    /** Runs one script line; false for a line it does not know. `{files}` stands for the app's files folder. */
    fun run(text: String): Boolean {
        var line = text.replace("{files}", RuntimeEnvironment.getApplication().filesDir.path)
        for ((name, value) in saved) line = line.replace("{$name}", value)
        val all = line.trim().split(Regex("\\s+"))
        val words = line.trim().split(Regex("\\s+"), limit = 4)
        // Inputs may be made before the launch; any other line launches the app as the launcher does.
        if (!launched && words[0] !in setOf("launch", "wav", "pdf", "png", "text", "save")) launch()
        when (words[0]) {
            "launch" -> launch(if (words.size > 1) intentOf(all.drop(1)) else null)
            "call", "send" -> call(words[1], words[2], if (words.size > 3) parse(words[3]) else null, words[0] == "call")
            "listen" -> listen(words[1])
            "view" -> view(words[1])
            "intent" -> intent(intentOf(all.drop(1)))
            "grant", "deny" -> answerPermissions(words[0] == "grant", all.drop(1))
            "wait" -> idle(words[1].toLong())
            // save NAME [KEY]: the last answer, or its value under KEY, for {NAME} in later lines.
            "save" -> saved[words[1]] = (if (words.size > 2) (lastAnswer as Map<*, *>)[words[2]] else lastAnswer).toString()
            "midi" -> midi(all.drop(1).map { it.toInt(16).toByte() }.toByteArray())
            "scan" -> scanResult(words[1], all.drop(2).joinToString(" ").ifEmpty { "Bluetooth MIDI" })
            "wav" -> all.let {
                Inputs.wav(File(it[1]), it[2].toInt(), it[3].toInt(), it[4].toDouble(), it.getOrElse(5) { "440" }.toDouble())
            }
            "pdf" -> Inputs.pdf(File(words[1]), all.drop(2).map { size ->
                size.split("x").let { it[0].toInt() to it[1].toInt() }
            })
            "png" -> Inputs.png(File(words[1]), words[2].toInt(), words[3].toInt())
            "text" -> File(words[1]).apply { parentFile?.mkdirs() }.writeText(all.drop(2).joinToString(" "))
            else -> return false
        }
        return true
    }

    companion object {
    
        /** ACTION [URI|- [MIME]] [stream=URI] as an intent for MainActivity. */
        fun intentOf(words: List<String>): Intent {
            val intent = Intent(words[0])
                .setComponent(ComponentName(RuntimeEnvironment.getApplication(), MainActivity::class.java))
            val plain = words.drop(1).filterNot { it.startsWith("stream=") }
            words.firstOrNull { it.startsWith("stream=") }?.let {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(it.removePrefix("stream=")))
            }
            // "-" stands for no URI, as for a SEND intent that has a type and a stream.
            val uri = plain.getOrNull(0)?.takeIf { it != "-" }?.let { Uri.parse(it) }
            val type = plain.getOrNull(1)
            if (uri != null && type != null) intent.setDataAndType(uri, type)
            else if (uri != null) intent.data = uri
            else if (type != null) intent.type = type
            return intent
        }

        /** JSON as Dart's codec hands it to the app; {"f32":[...]} and {"bytes":"BASE64"} become arrays. */
        fun parse(text: String): Any? = convert(JSONTokener(text).nextValue())

        private fun convert(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONArray -> ArrayList((0 until value.length()).map { convert(value.get(it)) })
            is JSONObject -> when {
                value.length() == 1 && value.has("f32") -> value.getJSONArray("f32").let { list ->
                    FloatArray(list.length()) { list.getDouble(it).toFloat() }
                }
                value.length() == 1 && value.has("bytes") -> Base64.decode(value.getString("bytes"), Base64.NO_WRAP)
                else -> HashMap<String, Any?>().apply { value.keys().forEach { put(it, convert(value.get(it))) } }
            }
            else -> value
        }

        /** A value the app sends, written as JSON. */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> quote(value)
            is Boolean, is Int, is Long, is Short, is Byte -> value.toString()
            is Double, is Float -> if (value.toDouble().isFinite()) value.toString() else "null"
            is FloatArray -> "{\"f32\":[" + value.joinToString(",") + "]}"
            is ByteArray -> "{\"bytes\":\"" + Base64.encodeToString(value, Base64.NO_WRAP) + "\"}"
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${quote(it.key.toString())}:${json(it.value)}" }
            is Collection<*> -> value.joinToString(",", "[", "]") { json(it) }
            is Array<*> -> value.joinToString(",", "[", "]") { json(it) }
            else -> quote(value.toString())
        }

        private fun quote(text: String) = JSONObject.quote(text).replace("\\/", "/")
    }
}

/*
 * Bridges a Flutter `take_video` MethodChannel to Android camera, export, audio and gallery work.
 * Each incoming call lands in onMethodCall, which either answers at once or hands the Flutter
 * Result to a CameraRecorder session, the exporter's handler or a single-thread executor. Those
 * paths answer later through replyOnMainThread. The camera calls share one CameraRecorder: "open"
 * must bind it before "start" can record, and "stop", "cancel" and "close" end a take through that
 * same session. Activity attachment supplies the LifecycleOwner used for camera binding and the
 * listener that receives the camera permission answer.
 */
package app.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.RectF
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import app.tasks.TaskDispatcher
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.util.concurrent.Executors

/**
 * Android side of the `take_video` Flutter plugin: CameraX preview and
 * recording, film export, audio rendering, thumbnails, gallery saves and
 * microphone input routing over the `take_video` MethodChannel.
 */
class TakeVideoPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {

    private lateinit var channel: MethodChannel
    lateinit var context: Context
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * At most one permission request is in flight; this holds its unanswered reply until
     * onRequestPermissionsResult consumes it.
     */
    private var pendingPermissionResult: Result? = null
    /**
     * The preview view factory and every camera method share this session; the front-camera
     * default is replaced by the "front" argument when "open" runs.
     */
    private val session = CameraRecorder().also { it.useFrontCamera = true } // selfie default
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Being single-threaded, audio renders, gallery saves and thumbnails queue here and run one at
     * a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Marshal a MethodChannel reply back to the platform thread. */
    fun replyOnMainThread(reply: Result, value: Any?) {
        // Flutter replies must be sent on the platform thread, so callbacks running on executor or
        // camera threads answer through this post instead of calling the Result directly.
        mainHandler.post { reply.success(value) }
    }

    override fun onAttachedToEngine(flutter: FlutterPlugin.FlutterPluginBinding) {
        context = flutter.applicationContext
        channel = MethodChannel(flutter.binaryMessenger, "take_video")
        channel.setMethodCallHandler(this)
        // Handing the factory the same session lets the platform preview and the recording methods
        // act on one camera binding.
        flutter.platformViewRegistry.registerViewFactory(
            "take_video/preview",
            CameraPreviewViewFactory(session)
        )
    }

    override fun onDetachedFromEngine(flutter: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Stop and discard any running take, then release the camera.
        session.recording?.let {
            // Teardown does what "close" does: the running take is flagged for discard before
            // stopping, and the camera use cases are dropped.
            session.pendingStart = true
            it.stop()
        }
        session.cameraProvider?.unbindAll()
        session.preview = null
        session.videoCapture = null
        // Queued work still finishes; the executor's thread then ends.
        executor.shutdown()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activity = binding.activity
        // The listener is tied to this binding, and config changes route through detach and
        // attach, so it is removed and re-added with each new activity.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ): Boolean {
        // Returning false leaves other request codes to other listeners.
        if (requestCode != RC_CAMERA) return false
        // A matching result with no waiting reply is still consumed.
        val reply = pendingPermissionResult ?: return true
        pendingPermissionResult = null
        // Only the first grant entry is checked, since the request asks for the camera alone; an
        // empty array, as on an interrupted request, counts as denied.
        reply.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        return true
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Arguments missing or of the wrong type give INVALID_ARGS for start, export, renderAudio,
     * saveToPhotos and thumbnail; camera calls made before "open" has bound anything reply false
     * or null instead.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "cameraPermission" -> result.success(
                if (hasCameraPermission()) "granted" else "undetermined"
            )

            "requestCameraPermission" -> {
                val currentActivity = activity
                when {
                    hasCameraPermission() -> result.success(true)
                    // Without an activity, or while another request is still waiting, the caller
                    // gets false at once rather than a second dialog.
                    currentActivity == null || pendingPermissionResult != null ->
                        result.success(false)
                    else -> {
                        pendingPermissionResult = result
                        ActivityCompat.requestPermissions(
                            currentActivity, arrayOf(Manifest.permission.CAMERA), RC_CAMERA
                        )
                    }
                }
            }

            "open" -> {
                // The camera is bound to the activity's lifecycle, so an activity that is not a
                // LifecycleOwner, or missing camera permission, makes "open" answer false.
                val owner = activity as? androidx.lifecycle.LifecycleOwner
                if (owner == null || !hasCameraPermission()) {
                    result.success(false)
                    return
                }
                val front = call.argument<Boolean>("front") ?: true
                val reply = { opened: Boolean -> replyOnMainThread(result, opened) }
                session.lifecycleOwner = owner
                val providerFuture = ProcessCameraProvider.getInstance(context)
                // The provider future completes asynchronously; its listener runs on the main
                // executor, so bindCamera happens on the main thread and its boolean becomes the
                // reply.
                providerFuture.addListener({
                    session.cameraProvider = providerFuture.get()
                    session.useFrontCamera = front
                    reply(session.bindCamera())
                }, ContextCompat.getMainExecutor(context))
            }

            "flip" -> {
                // Switching cameras mid-take is refused; the reply is the facing still in use.
                if (session.recording != null) {
                    replyOnMainThread(result, session.useFrontCamera)
                    return
                }
                // If the new facing will not bind, the old one is restored and rebound, so the
                // reply always names the camera actually bound. Example: front true flips to
                // false, bind fails, it goes back to true and the reply is true.
                session.useFrontCamera = !session.useFrontCamera
                if (!session.bindCamera()) {
                    session.useFrontCamera = !session.useFrontCamera // selector would not bind
                    session.bindCamera()
                }
                replyOnMainThread(result, session.useFrontCamera)
            }

            "start" -> {
                val path = call.argument<String>("path")
                if (path == null) {
                    result.error("INVALID_ARGS", "start needs a path", null)
                    return
                }
                // A null videoCapture means "open" has not bound the camera or "close" has cleared
                // it.
                val capture = session.videoCapture
                if (capture == null) {
                    replyOnMainThread(result, false)
                    return
                }
                // A take already running is stopped before the new one is prepared.
                session.recording?.stop()
                val file = File(path)
                file.parentFile?.mkdirs()
                // Any old file at the target path is removed so the recording writes a fresh file.
                if (file.exists()) file.delete()
                session.outputFile = file
                session.startTimeMillis = System.currentTimeMillis() * 1000
                // Both flags are reset before the new recording can deliver events.
                session.isRecording = false
                session.pendingStart = false
                // Match the capture rotation to the preview's display.
                session.previewView?.display?.rotation?.let { capture.targetRotation = it }
                // Each "start" captures its own flag, so onRecordEvent sees true only for the
                // first event of this recording.
                var isFirst = true
                session.recording = capture.output.prepareRecording(
                    context, FileOutputOptions.Builder(file).build()
                ).start(ContextCompat.getMainExecutor(context)) { event ->
                    session.onRecordEvent(event, isFirst)
                    isFirst = false
                }
                // True is sent once recording has been started, without waiting for its first
                // event.
                replyOnMainThread(result, true)
            }

            "stop" -> {
                // With no recording the reply is null at once; otherwise it waits in
                // session.listener and is not sent here.
                val reply = { path: String? -> replyOnMainThread(result, path) }
                val current = session.recording
                if (current == null) reply(null) else {
                    session.listener = reply
                    current.stop()
                }
            }

            "cancel" -> {
                val finish = { replyOnMainThread(result, null) }
                val current = session.recording
                if (current == null) finish() else {
                    // The listener drops any path and always replies null.
                    session.pendingStart = true // discard this take
                    session.listener = { finish() }
                    current.stop()
                }
            }

            "close" -> {
                // Closing with a take in progress flags it for discard before stopping, then
                // unbinds every use case so a later "start" replies false until "open" runs again.
                session.recording?.run {
                    session.pendingStart = true
                    stop()
                }
                session.cameraProvider?.unbindAll()
                session.preview = null
                session.videoCapture = null
                result.success(null)
            }

            "export" -> {
                @Suppress("UNCHECKED_CAST")
                val film = (call.arguments as? Map<String, Any?>)?.let {
                    val video = it["videoPath"] as? String
                    val out = it["outPath"] as? String
                    val width = it["width"] as? Number
                    val height = it["height"] as? Number
                    val duration = it["duration"] as? Number
                    if (video == null || out == null || width == null || height == null || duration == null) return@let null
                    @Suppress("UNCHECKED_CAST")
                    val layers = it["layers"] as? List<Map<String, Any?>> ?: emptyList()
                    // A layer missing path, x, y, width or height is skipped rather than failing
                    // the export.
                    val stack = layers.mapNotNull { layer ->
                        val path = layer["path"] as? String ?: return@mapNotNull null
                        val x = (layer["x"] as? Number ?: return@mapNotNull null).toFloat()
                        val y = (layer["y"] as? Number ?: return@mapNotNull null).toFloat()
                        val layerWidth = (layer["width"] as? Number ?: return@mapNotNull null).toFloat()
                        val layerHeight = (layer["height"] as? Number ?: return@mapNotNull null).toFloat()
                        // Key entries with fewer than three values are dropped; the rest keep
                        // their first three numbers and are ordered by the first, the time.
                        @Suppress("UNCHECKED_CAST")
                        val keyframes = (layer["keys"] as? List<List<Any?>> ?: emptyList())
                            .mapNotNull { clipKey ->
                                if (clipKey.size < 3) null
                                else Keyframe(
                                    (clipKey[0] as Number).toDouble(),
                                    (clipKey[1] as Number).toDouble(),
                                    (clipKey[2] as Number).toDouble(),
                                )
                            }
                            .sortedBy { key -> key.time }
                        // The layer box is converted to edges: x 10, y 20, width 100, height 50
                        // gives left 10, top 20, right 110, bottom 70.
                        OverlayClip(
                            path,
                            RectF(x, y, x + layerWidth, layerHeight + y),
                            (layer["start"] as? Number)?.toDouble(),
                            (layer["end"] as? Number)?.toDouble(),
                            keyframes,
                        )
                    }
                    // Optional fields default here: no audio path, no mirroring, no end card path,
                    // zero end card seconds and 30 frames per second.
                    ExportFilm(
                        video, it["audioPath"] as? String, out, width.toInt(), height.toInt(),
                        it["mirror"] as? Boolean ?: false, stack,
                        it["endCardPath"] as? String,
                        (it["endCardSeconds"] as? Number)?.toDouble() ?: 0.0,
                        (it["frameRate"] as? Number)?.toInt() ?: 30,
                    )
                }
                if (film == null) {
                    result.error("INVALID_ARGS", "export needs a film", null)
                    return
                }
                val exportContext = context
                val onDone = { value: Any? -> replyOnMainThread(result, value) }
                // The film runs on the exporter's handler; its answer comes back through onDone on
                // the main thread.
                VideoExporter.handler.post(TaskDispatcher(exportContext, film, onDone, 17))
            }

            "cancelExport" -> {
                // The Transformer is cancelled on the exporter's own thread.
                VideoExporter.handler.post { VideoExporter.cancel() }
                // The reply does not wait for the cancel to take effect.
                result.success(null)
            }

            "exportProgress" -> {
                // A finished export reports 0.99; with no active Transformer the reply is null.
                val fraction = when {
                    VideoExporter.exportDone -> 0.99 // export finished
                    else -> VideoExporter.activeTransformer?.let {
                        val holder = ProgressHolder()
                        if (it.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE)
                            // Running progress is scaled into 0 to 0.97: a Transformer progress of
                            // 50 gives 0.485.
                            holder.progress / 100.0 * 0.97
                        else 0.0 // progress not available yet
                    }
                }
                result.success(fraction)
            }

            "renderAudio" -> {
                val sources = call.argument<List<Map<String, Any?>>>("sources")
                val out = call.argument<String>("outPath")
                // Duration is read as a Double; an integer-typed value fails this cast.
                val length = call.argument<Double>("duration")
                if (sources == null || out == null || length == null) {
                    result.error("INVALID_ARGS", "renderAudio needs sources", null)
                    return
                }
                // Sources without a path are skipped; defaults are start 0, volume 1 and not an
                // instrument.
                val mixedSources = sources.mapNotNull { source ->
                    val path = source["path"] as? String ?: return@mapNotNull null
                    renderAudioSource(
                        path,
                        (source["at"] as? Number)?.toDouble() ?: 0.0,
                        (source["volume"] as? Number)?.toFloat() ?: 1f,
                        source["instrument"] as? Boolean ?: false,
                    )
                }
                val enhance = call.argument<Boolean>("enhance") ?: false
                // The task receives the plugin and the Result so it can answer once the render
                // completes.
                executor.execute(AudioRenderTask(mixedSources, out, length, enhance, this, result))
            }

            "inputGain" -> result.success(
                mapOf("settable" to false, "gain" to 0.5)
            )

            "setInputGain" -> result.success(false)

            "takeInput" -> {
                // The reply is the built-in microphone's device id as a string, or null when there
                // is no AudioManager, a USB input is connected, or no built-in mic is listed.
                var bluetooth: String? = null
                (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audio ->
                    // Leave communication mode and clear any communication/SCO route.
                    try {
                        // Mode and route changes are best effort: a failure is only logged, and
                        // device discovery still runs.
                        if (audio.mode == AudioManager.MODE_IN_COMMUNICATION) audio.mode = AudioManager.MODE_NORMAL
                        if (audio.mode == AudioManager.MODE_NORMAL) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                audio.clearCommunicationDevice()
                            else if (audio.isBluetoothScoOn) {
                                audio.stopBluetoothSco()
                                @Suppress("DEPRECATION") audio.isBluetoothScoOn = false
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("take_video", "takeInput: ${e.message}")
                    }
                    val inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
                    // A USB input present: no built-in mic is reported.
                    for (input in inputs) {
                        if (input.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                            input.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                            input.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                        ) {
                            // Here the variable is still null, so a USB input yields a null reply.
                            result.success(bluetooth)
                            return
                        }
                    }
                    val builtInMic = inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
                    if (builtInMic != null) {
                        bluetooth = builtInMic.id.toString()
                    }
                }
                result.success(bluetooth)
            }

            "rawMicrophone" -> {
                val raw = (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                    ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
                // A missing property or any value other than "true" reports false.
                result.success(raw == "true")
            }

            "saveToPhotos" -> {
                val path = call.argument<String>("path")
                if (path == null) {
                    result.error("INVALID_ARGS", "saveToPhotos needs a path", null)
                    return
                }
                // The save runs on the shared executor and answers through the Result it is given.
                executor.execute(TaskDispatcher(this, result, path, 19))
            }

            "thumbnail" -> {
                val video = call.argument<String>("videoPath")
                val out = call.argument<String>("outPath")
                if (video == null || out == null) {
                    result.error("INVALID_ARGS", "thumbnail needs paths", null)
                    return
                }
                // The frame time defaults to 1.0 and maxSize to 360 when not supplied.
                executor.execute(
                    ThumbnailWriter(this, result, video, out,
                        call.argument<Double>("at") ?: 1.0,
                        call.argument<Int>("maxSize") ?: 360)
                )
            }

            else -> result.notImplemented()
        }
    }

    private companion object {
        /**
         * The permission result callback matches on this code to recognise the plugin's own
         * request.
         */
        const val RC_CAMERA = 7307
    }
}

/*
 * Runs one of several deferred jobs picked by an integer kind, reading its three untyped slots as
 * that job's arguments. Kinds 13 and 14 answer a Flutter result directly. Kinds 15 and 16 do
 * blocking work on the calling thread and post the reply through the handler's mainHandler. Kinds
 * 17 and 18 finish a video export through an error callback. Any other kind copies a recorded
 * video into the shared Movies collection and replies with a status string.
 */
package app.tasks

import actions.Action
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import app.audio2.AudioException
import app.audio2.SheetImportException
import channels.ErrorReply
import channels.FailureReply
import channels.FileReply
import app.audio2.MediaChannelHandler
import app.audio2.MediaUtils
import app.audio2.PaymentHandler
import app.audio2.PdfChannelHandler
import channels.SuccessReply
import app.audio2.DispatchTask
import app.audio2.StemDecoder
import files.FileCopier
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.PathUtils
import app.media.ExportErrorCallback
import app.media.ExportFilm
import app.media.TakeVideoPlugin
import app.media.VideoExporter
import java.io.File

/** Runs one of several deferred tasks; [kind] selects which one and how the arguments are read. */
class TaskDispatcher private constructor(
    val kind: Int,
    val target: Any?,
    val arg1: Any?,
    val arg2: Any?
) : Runnable {

    /**
     * The selector comes last here but becomes kind, and owner becomes target, so callers pass the
     * object that owns the job first.
     */
    constructor(owner: Any?, arg1: Any?, arg2: Any?, selector: Int) : this(selector, owner, arg1, arg2)

    /**
     * Each branch casts target, arg1 and arg2 to the types it expects, so a job built with the
     * wrong kind fails here with a ClassCastException.
     */
    override fun run() {
        when (kind) {
            // The handler's busy flag is cleared before replying, and the reply carries a HashMap
            // copy of the map in arg2.
            13 -> {
                (target as PaymentHandler).busy = false
                (arg1 as MethodChannel.Result).success(HashMap(arg2 as Map<*, *>))
            }
            // arg1 is the error code and arg2 the message, and no details object is sent.
            14 -> (target as MethodChannel.Result).error(arg1 as String, arg2 as String, null)
            // The block runs on the current thread, and only the reply is posted to the main
            // handler.
            15 -> {
                val block = target as Action
                val handler = arg1 as PdfChannelHandler
                val result = arg2 as MethodChannel.Result
                try {
                    val value = block.invoke()
                    handler.mainHandler.post(SuccessReply(result, value, 1))
                } catch (e: SheetImportException) {
                    // SheetImportException must be caught before the general Throwable branch to get
                    // its own reply task.
                    handler.mainHandler.post(DispatchTask(29, result, e))
                } catch (e: Throwable) {
                    // A Throwable with no message is reported by its simple class name, so an
                    // IllegalStateException without text replies "IllegalStateException".
                    val text = e.message ?: e.javaClass.simpleName
                    handler.mainHandler.post(ErrorReply(0, result, text))
                }
            }
            // Decodes inputPath into the app cache directory, and the reply also says whether the
            // input has an audio MIME type.
            16 -> {
                val handler = target as MediaChannelHandler
                val main = handler.mainHandler
                val inputPath = arg1 as String
                val result = arg2 as MethodChannel.Result
                try {
                    val context = handler.appContext
                    val out = File(PathUtils.getCacheDirectory(context))
                    val decoded = StemDecoder.decode(context, inputPath, out)
                    val outFile = decoded.first
                    val newSize = decoded.second
                    val hasAudio = MediaUtils.getAudioMimeType(context, inputPath) != null
                    main.post(FileReply(result, outFile, newSize, hasAudio))
                } catch (e: AudioException) {
                    // AudioException gets its own reply task, and every other Throwable, including
                    // Errors, falls through to ErrorReply.
                    main.post(FailureReply(result, e, 1))
                } catch (e: Throwable) {
                    main.post(ErrorReply(1, result, e))
                }
            }
            // The callback takes a nullable error text. An exception from export is passed to it
            // as its message, or "export failed" when there is none.
            17 -> {
                val context = target as Context
                val session = arg1 as ExportFilm
                val onComplete = arg2 as ExportErrorCallback
                try {
                    VideoExporter.export(context, session, onComplete)
                } catch (e: Exception) {
                    onComplete.invoke(e.message ?: "export failed")
                }
            }
            // target is the intermediate muxed file, and it is remuxed into the session's output
            // path along with its audio path.
            18 -> {
                val muxed = target as File
                val session = arg1 as ExportFilm
                val onComplete = arg2 as ExportErrorCallback
                var error: String? = null
                try {
                    VideoExporter.remux(muxed, File(session.outputPath), session.audioPath)
                } catch (e: Exception) {
                    error = e.message ?: "mux failed"
                } finally {
                    muxed.delete()
                    VideoExporter.exportDone = false
                }
                // A null error tells the callback the remux succeeded.
                onComplete.invoke(error)
            }
            else -> {
                val plugin = target as TakeVideoPlugin
                val ctx = plugin.context
                val src = File(arg2 as String)
                // The status stays "failed" when the source is missing, the insert returns no Uri,
                // no stream opens, or an exception is thrown.
                var status = "failed"
                if (src.exists()) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val values = ContentValues().apply {
                                put(MediaStore.MediaColumns.DISPLAY_NAME, src.name)
                                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/CleverJazz")
                                // IS_PENDING set to 1 hides the entry from other apps while its
                                // bytes are still being written.
                                put(MediaStore.MediaColumns.IS_PENDING, 1)
                            }
                            val resolver = ctx.contentResolver
                            val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                            if (uri != null) {
                                val stream = resolver.openOutputStream(uri)
                                if (stream != null) {
                                    stream.use { out ->
                                        src.inputStream().use { input -> input.copyTo(out, 8192) }
                                    }
                                    // The values are cleared so that the update changes only
                                    // IS_PENDING, which publishes the finished file.
                                    values.clear()
                                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                    resolver.update(uri, values, null, null)
                                    status = "saved"
                                }
                            }
                        } else {
                            // Before Android Q, writing to the public Movies folder needs the
                            // storage permission. Without it the file is not copied and the reply
                            // is "denied".
                            val denied = ContextCompat.checkSelfPermission(
                                ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                            if (denied) {
                                status = "denied"
                            } else {
                                val dir = File(
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                                    "CleverJazz"
                                )
                                // The mkdirs result is not checked, so an existing folder is fine,
                                // and a failure to create it surfaces at the copy.
                                dir.mkdirs()
                                val dest = File(dir, src.name)
                                FileCopier.copy(src, dest)
                                // The scan registers the copied file with the media store so
                                // gallery apps can list it. No completion callback is used.
                                MediaScannerConnection.scanFile(
                                    ctx,
                                    arrayOf(dest.path),
                                    arrayOf("video/mp4"),
                                    null
                                )
                                status = "saved"
                            }
                        }
                    } catch (e: Exception) {
                        // A failed save is only logged, and the status already set is still sent
                        // back.
                        Log.w("take_video", "not saved: ${e.message}")
                    }
                }
                plugin.replyOnMainThread(arg1 as MethodChannel.Result, status)
            }
        }
    }
}

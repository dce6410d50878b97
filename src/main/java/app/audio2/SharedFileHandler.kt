/*
 * Copies a file that was opened or shared into the app cache and hands its path to Dart, queuing
 * paths until Dart calls "pending". Only PDFs, images and MusicXML files are accepted, and
 * anything else is ignored without a reply. Every failure along the way just returns. A handled
 * intent has its action cleared, so the same intent is not copied twice.
 */
package app.audio2

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.belmedex.jazzlib.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.UUID

class SharedFileHandler(
  private val activity: MainActivity,
  private val channel: MethodChannel,
) : MethodChannel.MethodCallHandler {

  private val pendingFiles = ArrayList<String>()
  private var ready = false

  // Copies an opened or shared file into the cache and hands its path to Dart.
  fun handleIntent(intent: Intent?) {
    if (intent == null) {
      return
    }
    // VIEW carries the URI in data, SEND carries it in EXTRA_STREAM; any other action is ignored.
    val uri = when (intent.action) {
      Intent.ACTION_VIEW -> intent.data
      Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
      else -> null
    } ?: return
    val resolver = activity.contentResolver
    // Without a MIME type from the intent or the resolver, the file is skipped.
    val mime = intent.type ?: resolver.getType(uri) ?: return
    // A failed name query counts as no name.
    val display = try {
      resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
      }
    } catch (_: Exception) {
      null
    }
    // The extension follows the MIME type where it is known.
    val raw = (display ?: uri.lastPathSegment ?: "sheet").replace('/', '_')
    val baseName = raw.ifBlank { "sheet" }
    // For a non-image, non-PDF type, the name's own extension is used if it is musicxml, mxl or
    // xml; for example "Score.MXL" with application/octet-stream gives "mxl".
    val ext = when {
      mime == "application/pdf" -> "pdf"
      mime == "image/png" -> "png"
      mime == "image/heic" || mime == "image/heif" -> "heic"
      mime.startsWith("image/") -> "jpg"
      else -> when (baseName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "musicxml", "mxl", "xml" -> baseName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        else -> when (mime) {
          "application/vnd.recordare.musicxml+xml" -> "musicxml"
          "application/vnd.recordare.musicxml" -> "mxl"
          else -> return
        }
      }
    }
    // The check ignores case, so "Score.MXL" is kept as it is and does not become "Score.MXL.mxl".
    val fileName = if (baseName.lowercase(Locale.ROOT).endsWith(".$ext")) {
      baseName
    } else {
      "$baseName.$ext"
    }
    // A fresh directory for every file.
    val dir = File(File(activity.cacheDir, "opened"), UUID.randomUUID().toString())
    dir.mkdirs()
    val outFile = File(dir, fileName)
    try {
      // A null stream leaves the intent untouched and queues nothing.
      resolver.openInputStream(uri)?.use { input ->
        outFile.outputStream().use { output ->
          input.copyTo(output, 8 * 1024)
        }
      } ?: return
    } catch (_: Exception) {
      return
    }
    intent.action = null // the intent is handled only once
    if (ready) {
      // Sent as a one-element list, the same kind of list "pending" returns.
      channel.invokeMethod("opened", listOf(outFile.absolutePath))
    } else {
      pendingFiles.add(outFile.absolutePath)
    }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "pending") {
      result.notImplemented()
      return
    }
    ready = true
    // Reply with a copy, then clear the queue.
    result.success(pendingFiles.toList())
    pendingFiles.clear()
  }
}

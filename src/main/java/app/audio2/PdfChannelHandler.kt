/*
 * Checks the arguments of the PDF and image calls on the calling thread and replies `bad_args` at
 * once when one is missing or invalid. Otherwise it passes a task and the result to a one-thread
 * executor through `runOnWorker`. The helpers that follow form a chain: `withPdfRenderer` opens a
 * file, checks it and closes it again around a block; `renderPage` draws a 1-based page onto a
 * white bitmap; and `saveBitmap` writes that bitmap as a JPEG into `outputDir`, returning its path
 * and pixel size. Their failures are raised as `readFailedError`.
 */
package app.audio2

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import errors.readFailedError
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.max
import pdf.PageCountTask
import app.tasks.TaskDispatcher

/**
 * The PDF channel: the page count of a PDF, thumbnails of its pages, the pages
 * drawn as pictures, and normalized images. There is no document scanner on
 * Android, so `canScan` answers false.
 */
class PdfChannelHandler(val outputDir: File) : MethodChannel.MethodCallHandler {
    /**
     * Runs the tasks one after another, in the order they were submitted.
     */
    val executor = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = when (call.method) {
        "pdfPageCount" -> {
            val path = extractPath(call)
            if (path == null) result.error("bad_args", "pdfPageCount needs a path.", null)
            else runOnWorker(result, PageCountTask(this, path))
        }
        "pdfThumbnails" -> {
            val path = extractPath(call)
            // `first` and `count` are required; fractions are truncated by `toInt`, so 2.9 becomes
            // 2.
            val first = (call.argument<Any>("first") as? Number)?.toInt()
            val count = (call.argument<Any>("count") as? Number)?.toInt()
            // Defaults to 240 when absent; a value below 1 gives null and so `bad_args`.
            val width = optionalPositiveInt(call, "width", 240)
            if (path == null || first == null || count == null || width == null)
                result.error("bad_args", "pdfThumbnails needs a path, first, count and a positive width.", null)
            else
                runOnWorker(result, ThumbnailTask(this, path, first, count, width))
        }
        "normalizeImage" -> {
            val path = extractPath(call)
            val cap = optionalPositiveInt(call, "maxDimension", 2400)
            if (path == null || cap == null)
                result.error("bad_args", "normalizeImage needs a path and a positive maxDimension.", null)
            else
                runOnWorker(result, NormalizeTask(this, path, cap, 0))
        }
        "pdfRender" -> {
            val path = extractPath(call)
            // An absent argument or a non-list gives null. A single non-number entry rejects the
            // whole list: [1, 2.0] becomes [1, 2], but [1, "2"] becomes null. An empty list
            // passes.
            val pages = call.argument<Any>("pages")?.let { raw ->
                val list = raw as? List<*> ?: return@let null
                if (list.any { it !is Number }) null else list.map { (it as Number).toInt() }
            }
            val cap = optionalPositiveInt(call, "maxDimension", 2400)
            if (path == null || pages == null || cap == null)
                result.error("bad_args", "pdfRender needs a path, a list of pages and a positive maxDimension.", null)
            else
                runOnWorker(result, RenderTask(this, path, pages, cap))
        }
        "canScan" -> result.success(false)
        "scan" -> result.error("unavailable", "There is no document scanner on Android.", null)
        else -> result.notImplemented()
    }

    /**
     * If the executor no longer accepts work, `execute` throws and the caller is still answered,
     * with `read_failed`.
     */
    fun runOnWorker(result: MethodChannel.Result, action: () -> Any?) {
        try {
            executor.execute(TaskDispatcher(action, this, result, 15))
        } catch (e: Exception) {
            result.error("read_failed", "The importer has stopped.", null)
        }
    }

    /** Opens the PDF at [path], hands its renderer to [block] and closes both again. */
    fun withPdfRenderer(path: String, block: (PdfRenderer) -> Any?): Any? {
        val file = File(path)
        // This is false for a directory as well as for a missing path.
        if (!file.isFile) throw readFailedError("There is no PDF at $path.")
        val descriptor = try {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } catch (e: Exception) {
            throw readFailedError("Cannot open the PDF: ${e.message}")
        }
        val renderer = try {
            PdfRenderer(descriptor)
        } catch (e: Exception) {
            // The renderer never took the descriptor, so it is closed here; `runCatching` keeps a
            // failing close from hiding the read error.
            runCatching { descriptor.close() }
            throw readFailedError("Cannot read the PDF: ${e.message}")
        }
        return try {
            // A PDF with no pages is rejected before the block runs; the `finally` still closes
            // both objects.
            if (renderer.pageCount < 1) throw readFailedError("The PDF has no pages.")
            block(renderer)
        } finally {
            // The nested `finally` closes the descriptor even when closing the renderer throws.
            try {
                renderer.close()
            } finally {
                runCatching { descriptor.close() }
            }
        }
    }

    /**
     * Draws [pageNumber] into a bitmap sized by [sizeFor] from the page's own
     * size, as ARGB_8888, and saves it as a JPEG of [quality].
     */
    fun renderPage(
        renderer: PdfRenderer,
        pageNumber: Int,
        fileName: String,
        quality: Int,
        sizeFor: (Int, Int) -> Pair<Int, Int>,
    ): HashMap<String, Any> {
        // Page numbers are 1-based, so page 1 opens index 0; an out-of-range number makes
        // `openPage` throw to the caller.
        val page = renderer.openPage(pageNumber - 1)
        try {
            // Both page sizes are raised to at least 1 before `sizeFor` sees them.
            val (width, height) = sizeFor(max(1, page.width), max(1, page.height))
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            try {
                // PdfRenderer leaves transparent what a page does not draw; the
                // JPEG has no channel for that.
                bitmap.eraseColor(Color.WHITE)
                // With a null clip and a null transform, the page is scaled to fill the whole
                // bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                return saveBitmap(quality, bitmap, fileName)
            } finally {
                // This runs after `saveBitmap` has read the width and height, so the returned map
                // is unaffected.
                bitmap.recycle()
            }
        } finally {
            page.close()
        }
    }

    fun saveBitmap(quality: Int, bitmap: Bitmap, fileName: String): HashMap<String, Any> {
        // The result of `mkdirs` is ignored; a folder that cannot be made shows up as a failed
        // write below.
        outputDir.mkdirs()
        val file = File(outputDir, fileName)
        // A stream that fails to open or write counts the same as `compress` returning false.
        val compressed = try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        } catch (e: Exception) {
            false
        }
        if (!compressed) {
            // The partly written file is removed before the error is thrown.
            file.delete()
            throw readFailedError("Cannot write the picture.")
        }
        return hashMapOf("path" to file.absolutePath, "width" to bitmap.width, "height" to bitmap.height)
    }

    companion object {
        /**
         * An empty or non-string path is treated as no path.
         */
        fun extractPath(call: MethodCall): String? =
            (call.argument<Any>("path") as? String).let { if (it.isNullOrEmpty()) null else it }

        /**
         * [default] when [key] is absent, null when it is present but not a
         * positive int.
         */
        fun optionalPositiveInt(call: MethodCall, key: String, default: Int): Int? {
            // An absent or null value gives the default. Otherwise, 0 gives null, and 120.7 gives
            // 120 because `toInt` truncates; 0.5 also truncates to 0 and is rejected.
            val raw = call.argument<Any>(key) ?: return default
            val value = (raw as? Number)?.toInt()
            return if (value == null || value < 1) null else value
        }
    }
}

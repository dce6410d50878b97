/*
 * Checks how the opened-files channel imports files from VIEW, SEND and EDIT intents. A file
 * opened at launch is copied and held until Dart asks for "pending"; a file that comes later is
 * sent to Dart as an "opened" call with its copy's path. The MIME type and the file name decide
 * the copy's extension, or whether it is imported at all.
 */
package app

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Dart
import start.Inputs

@RunWith(RobolectricTestRunner::class)
class OpenedFilesTest {
    private val lines = ArrayList<String>()
    private val dart = Dart { lines.add(it) }
    private val files = RuntimeEnvironment.getApplication().filesDir

    /**
     * A SEND intent with no data URI ("-"), the given type, and the file as its stream extra.
     */
    private fun send(file: File, type: String) =
        dart.intent(Dart.intentOf(listOf(Intent.ACTION_SEND, "-", type, "stream=" + Uri.fromFile(file))))

    @Test
    fun openedPdfIsPendingAndSharedImageIsSent() {
        val pdf = Inputs.pdf(File(files, "Score.pdf"), listOf(100 to 100))
        dart.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"))
        val pending = dart.call("cleverjazz/opened_files", "pending")!![1] as List<*>
        assertEquals(1, pending.size)
        // The pending entry is the path of a copy holding the same bytes as the opened PDF.
        assertArrayEquals(pdf.readBytes(), File(pending[0] as String).readBytes())

        // The file is named without an extension, so the ".png" in the expected path comes from
        // the image/png type.
        send(Inputs.png(File(files, "shot"), 4, 4), "image/png")
        assertTrue(lines.last(), lines.last().matches(Regex("dart cleverjazz/opened_files opened \\[\".*/shot\\.png\"]")))
    }

    @Test
    fun typesAndSourcesDecideWhatIsImported() {
        dart.launch()
        dart.call("cleverjazz/opened_files", "pending")
        lines.clear()
        val data = File(files, "data.bin").apply { writeText("x") }
        send(data, "image/jpeg")
        send(data, "image/heic")
        send(File(files, "tune.musicxml").apply { writeText("<score/>") }, "application/octet-stream")
        send(data, "application/vnd.recordare.musicxml")
        send(data, "text/plain")
        dart.intent(Dart.intentOf(listOf(Intent.ACTION_EDIT, Uri.fromFile(data).toString(), "application/pdf")))
        dart.intent(Dart.intentOf(listOf(Intent.ACTION_VIEW, "https://bandroom.example/i/abc")))
        // Keeps the name of each opened copy, the last path segment without the closing quote and
        // bracket.
        val names = lines.filter { it.startsWith("dart cleverjazz/opened_files") }.map { it.substringAfterLast('/').removeSuffix("\"]") }
        // JPEG and HEIC types give .jpg and .heic, octet-stream keeps the .musicxml name, and the
        // MusicXML type gives .mxl; text/plain, the EDIT of a PDF and the invite link send no
        // opened call.
        assertEquals(listOf("data.bin.jpg", "data.bin.heic", "tune.musicxml", "data.bin.mxl"), names)
    }
}

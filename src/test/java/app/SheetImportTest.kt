/*
 * Exercises the sheet import plugin on "cleverjazz/sheet_import": it counts PDF pages, renders
 * thumbnails and full pages, scales images down, and answers error codes for unreadable files or
 * bad arguments. Before each test a two-page PDF is written into the app's files directory, with
 * pages of 600x800 and 800x400, and then the harness launches. pages() turns a success answer into
 * "WxH" strings and checks that each written file is non-empty, so that sizes compare as plain
 * lists. The pixel test draws a known rectangle with PDFBox and reads the rendered pixels back.
 */
package app

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Dart
import start.Inputs

@RunWith(RobolectricTestRunner::class)
class SheetImportTest {
    private val dart = Dart {}
    private val files = RuntimeEnvironment.getApplication().filesDir
    private lateinit var pdf: File

    @Before
    fun launch() {
        pdf = Inputs.pdf(File(files, "score.pdf"), listOf(600 to 800, 800 to 400))
        dart.launch()
    }

    private fun call(method: String, arguments: Map<String, Any?>) = dart.call("cleverjazz/sheet_import", method, arguments)!!

    @Suppress("UNCHECKED_CAST")
    private fun pages(answer: List<*>) = (answer[1] as List<Map<String, Any>>).map {
        assertTrue(File(it["path"] as String).length() > 0)
        "${it["width"]}x${it["height"]}"
    }

    @Test
    fun countsThumbnailsRendersAndNormalizes() {
        assertEquals(listOf("success", 2), call("pdfPageCount", mapOf("path" to pdf.path)))
        // Pages are 1-based and the range is cut at the last page, so first 2 with count 3 yields
        // only page 2. Its 800x400 shape at width 200 gives 200x100.
        assertEquals(listOf("200x100"), pages(call("pdfThumbnails", mapOf("path" to pdf.path, "first" to 2, "count" to 3, "width" to 200))))
        // Without a width the thumbnails come out 240 wide: 600x800 becomes 240x320 and 800x400
        // becomes 240x120.
        assertEquals(listOf("240x320", "240x120"), pages(call("pdfThumbnails", mapOf("path" to pdf.path, "first" to 1, "count" to 2))))
        val rendered = call("pdfRender", mapOf("path" to pdf.path, "pages" to listOf(2, 1), "maxDimension" to 1000))
        // Pages come back in the order asked, with the longer side set to maxDimension: page 2
        // (800x400) becomes 1000x500 and page 1 (600x800) becomes 750x1000.
        assertEquals(listOf("1000x500", "750x1000"), pages(rendered))
        val first = (rendered[1] as List<*>)[0] as Map<*, *>
        assertEquals(1000, BitmapFactory.decodeFile(first["path"] as String).width)

        val png = Inputs.png(File(files, "photo.png"), 3000, 1000)
        // normalizeImage answers a single map, so it is wrapped in a success list to reuse
        // pages(); 3000x1000 capped at 1500 halves to 1500x500.
        assertEquals(listOf("1500x500"), pages(listOf("success", listOf(call("normalizeImage", mapOf("path" to png.path, "maxDimension" to 1500))[1]))))
        val small = Inputs.png(File(files, "small.png"), 30, 20)
        // An image already under the default limit keeps its size.
        assertEquals(listOf("30x20"), pages(listOf("success", listOf(call("normalizeImage", mapOf("path" to small.path))[1]))))
    }

    @Test
    fun renderedPagesShowWhatThePageDraws() {
        // A 400-point square page, black over its upper-left quarter (PDF's y axis points up).
        val marked = File(files, "marked.pdf")
        PDDocument().use { document ->
            val page = PDPage(PDRectangle(400f, 400f)).also { document.addPage(it) }
            PDPageContentStream(document, page).use { it.addRect(0f, 200f, 200f, 200f); it.fill() }
            document.save(marked)
        }
        // At maxDimension 200 the 400-point page renders at half scale, so each quarter is a
        // 100-pixel square, sampled here at its centre.
        val rendered = call("pdfRender", mapOf("path" to marked.path, "pages" to listOf(1), "maxDimension" to 200))
        val image = BitmapFactory.decodeFile(((rendered[1] as List<*>)[0] as Map<*, *>)["path"] as String)
        val reds = listOf(50 to 50, 150 to 50, 50 to 150, 150 to 150).map { (x, y) -> Color.red(image.getPixel(x, y)) }
        // Only the upper-left sample is dark (red under 64); the other three must be near white.
        assertEquals(listOf(true, false, false, false), reds.map { it < 64 })
        assertTrue(reds.drop(1).all { it > 240 })
    }

    @Test
    fun unreadableFilesAndBadArgumentsAnswerTheirErrors() {
        val text = File(files, "notes.pdf").apply { writeText("no pdf here") }
        assertEquals("read_failed", call("pdfPageCount", mapOf("path" to File(files, "none.pdf").path))[1])
        assertEquals("read_failed", call("pdfPageCount", mapOf("path" to text.path))[1])
        // Asking for page 3 of a two-page file answers "read_failed", not "bad_args".
        assertEquals("read_failed", call("pdfRender", mapOf("path" to pdf.path, "pages" to listOf(3)))[1])
        assertEquals("read_failed", call("normalizeImage", mapOf("path" to text.path))[1])
        assertEquals("bad_args", call("pdfThumbnails", mapOf("path" to pdf.path, "first" to 1, "count" to 1, "width" to 0))[1])
        assertEquals("bad_args", call("pdfRender", mapOf("path" to pdf.path, "pages" to listOf(1, "two")))[1])
        assertEquals("bad_args", call("pdfPageCount", mapOf("path" to ""))[1])
        // In this environment canScan answers false and scan answers "unavailable".
        assertEquals(listOf("success", false), call("canScan", emptyMap()))
        assertEquals("unavailable", call("scan", emptyMap())[1])
    }
}

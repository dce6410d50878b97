package app.audio2

import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Draws pages [first] to first + count - 1 of the PDF, those that exist, [width] pixels wide with
 * each page's aspect, and answers one `{path, width, height}` a page.
 */
class ThumbnailTask(
    val handler: PdfChannelHandler,
    val path: String,
    val first: Int,
    val count: Int,
    val width: Int,
) : () -> Any? {
    override fun invoke(): Any? = handler.withPdfRenderer(path) { renderer ->
        val batch = UUID.randomUUID()
        val last = minOf(renderer.pageCount.toLong(), first.toLong() + count - 1).toInt()
        (max(1, first)..last).map { page ->
            handler.renderPage(renderer, page, "thumb_${batch}_$page.jpg", 80) { pageWidth, pageHeight ->
                Pair(width, max(1, (pageHeight.toDouble() * width / pageWidth).roundToInt()))
            }
        }
    }
}

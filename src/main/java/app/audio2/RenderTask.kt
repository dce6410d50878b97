/*
 * Renders the requested 1-based PDF pages to JPEG files through the handler and returns one result
 * per page, in request order.
 */
package app.audio2

import errors.readFailedError
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/** Draws the given pages of the PDF so that their longer side is [maxDimension] pixels. */
class RenderTask(
    val handler: PdfChannelHandler,
    val path: String,
    val pages: List<Int>,
    val maxDimension: Int,
) : () -> Any? {
    override fun invoke(): Any? = handler.withPdfRenderer(path) { renderer ->
        val batch = UUID.randomUUID()
        pages.map { page ->
            if (page < 1 || page > renderer.pageCount) throw readFailedError("The PDF has no page $page.")
            handler.renderPage(renderer, page, "page_${batch}_$page.jpg", 90) { pageWidth, pageHeight ->
                val scale = maxDimension.toDouble() / max(pageWidth, pageHeight)
                Pair(max(1, (pageWidth * scale).roundToInt()), max(1, (pageHeight * scale).roundToInt()))
            }
        }
    }
}

package pdf

import app.audio2.PdfChannelHandler

/** The page count of the PDF at [path]. */
class PageCountTask(val handler: PdfChannelHandler, val path: String) : () -> Any? {
    override fun invoke(): Any? = handler.withPdfRenderer(path) { it.pageCount }
}

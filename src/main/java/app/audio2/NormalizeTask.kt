/*
 * Loads one image file, shrinks it if needed and saves a JPEG copy through the handler, returning
 * what saveBitmap returns.
 */
package app.audio2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import errors.readFailedError
import java.io.File
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt

/** Decodes the image at [path], scales it so its longer side is at most [maxDimension] and saves it as a JPEG. */
class NormalizeTask(
    val handler: PdfChannelHandler,
    val path: String,
    val maxDimension: Int,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        if (!File(path).isFile) throw readFailedError("There is no image at $path.")
        val image = BitmapFactory.decodeFile(path) ?: throw readFailedError("Cannot read the image.")
        // Never enlarges: 4000×3000 with maxDimension 2000 gives scale 0.5 and 2000×1500, while a
        // smaller image keeps its size.
        val scale = minOf(1.0, maxDimension.toDouble() / max(image.width, image.height))
        val scaled = if (scale < 1.0) {
            Bitmap.createScaledBitmap(
                image,
                max(1, (image.width * scale).roundToInt()),
                max(1, (image.height * scale).roundToInt()),
                true,
            )
        } else {
            image
        }
        try {
            return handler.saveBitmap(90, scaled, "image_${UUID.randomUUID()}.jpg")
        } finally {
            // Both bitmaps are recycled after saving, the scaled one only when it is a separate
            // object.
            if (scaled !== image) scaled.recycle()
            image.recycle()
        }
    }
}

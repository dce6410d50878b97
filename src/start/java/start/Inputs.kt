package start

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Input files that a run makes for the app: a WAV tone, a PDF drawn with PdfDocument, a PNG. */
object Inputs {
    /** A 16-bit PCM WAV of a sine at [hz], half scale, on every channel. */
    fun wav(file: File, rate: Int, channels: Int, seconds: Double, hz: Double): File =
        wav(file, rate, channels, seconds) { frame, _ -> (sin(2 * PI * hz * frame / rate) * 16384).toInt().toShort() }

    /** A 16-bit PCM WAV whose samples [sample] gives by frame and channel. */
    fun wav(file: File, rate: Int, channels: Int, seconds: Double, sample: (Int, Int) -> Short): File {
        val frames = (rate * seconds).toInt()
        val data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + frames * channels * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(frames * channels * 2)
        for (frame in 0 until frames) for (channel in 0 until channels) data.putShort(sample(frame, channel))
        file.parentFile?.mkdirs()
        file.writeBytes(data.array())
        return file
    }

    /** A PDF with one page of each size, in points, each with its number drawn on it. */
    fun pdf(file: File, sizes: List<Pair<Int, Int>>): File {
        val document = PdfDocument()
        sizes.forEachIndexed { index, (width, height) ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, index + 1).create())
            page.canvas.drawText("Page ${index + 1}", 20f, 40f, Paint())
            document.finishPage(page)
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { document.writeTo(it) }
        document.close()
        return file
    }

    /** A PNG of one colour. */
    fun png(file: File, width: Int, height: Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(40, 120, 200))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

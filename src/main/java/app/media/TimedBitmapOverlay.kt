/*
 * Feeds Media3's overlay effect one bitmap per frame time. init fills bitmaps in the same order as
 * project.overlays. getBitmap selects the active indices, works out an (offset, opacity) pair for
 * each, and turns them into a key. It then either returns the last composite or redraws into the
 * other of two buffers, with bufferIndex, cacheKey and cachedBitmap carried between calls.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.media3.effect.BitmapOverlay

/**
 * Composites the film's bitmap overlays onto each exported frame. An entry with a
 * [showFrom, hideAt) window is drawn only inside it; its horizontal offset and opacity are
 * interpolated from its keyframes. Bitmaps are decoded once per path and the composite is
 * reused while the visible overlays and their rounded offset and opacity are unchanged.
 */
class TimedBitmapOverlay(
    private val project: ExportFilm,
) : BitmapOverlay() {
    /**
     * Index i matches project.overlays[i]; a null entry is an image that did not decode, and it is
     * skipped when drawing.
     */
    private val bitmaps = ArrayList<Bitmap?>()
    private val rect = RectF()
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * A redraw never paints into the buffer returned by the previous redraw.
     */
    private val buffers = arrayOfNulls<Bitmap>(2)
    private var bufferIndex = 0
    private var cacheKey: String? = null
    private var cachedBitmap: Bitmap? = null

    init {
        val decoded = HashMap<String, Bitmap?>()
        for (o in project.overlays) {
            // Overlays that share an imagePath reuse one decoded Bitmap.
            val bitmap = decoded.getOrPut(o.imagePath) { BitmapFactory.decodeFile(o.imagePath) }
            bitmaps.add(bitmap)
        }
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Presentation time is in microseconds, so 2,500,000 µs is 2.5 s.
        val timeSec = presentationTimeUs / 1_000_000.0
        val entries = project
        // The window is half-open: showFrom 1.0 and hideAt 3.0 include 1.0 s and exclude 3.0 s. A
        // null bound leaves that side open.
        val active =
            (entries.overlays.indices).filter { i ->
                val o = entries.overlays[i]
                (o.showFrom == null || timeSec >= o.showFrom) && (o.hideAt == null || timeSec < o.hideAt)
            }
        val alphas =
            active.map { i ->
                val timeline = entries.overlays[i].keyframes
                when {
                    // Pairs are (offset, opacity). With no keyframes the offset is 0 and the
                    // opacity is full; outside the keyframe range the nearest end value holds.
                    timeline.isEmpty() -> Pair(0.0, 1.0)

                    timeSec <= timeline.first().time ->
                        Pair(
                            timeline
                                .first()
                                .offset,
                            timeline
                                .first()
                                .opacity,
                        )

                    timeSec >= timeline.last().time ->
                        Pair(
                            timeline
                                .last()
                                .offset,
                            timeline
                                .last()
                                .opacity,
                        )

                    else -> {
                        // Binary search keeps time[lo] <= timeSec < time[hi] until the two indices
                        // are adjacent, so keyframes must be sorted by time.
                        var lo = 0
                        var hi = timeline.size - 1
                        while (hi - lo > 1) {
                            val mid = (lo + hi) / 2
                            if (timeline[mid].time <= timeSec) {
                                lo = mid
                            } else {
                                hi = mid
                            }
                        }
                        val before = timeline[lo]
                        val after = timeline[hi]
                        val span = after.time - before.time
                        // Keyframes at 1.0 s (offset 0, opacity 0) and 2.0 s (offset 40, opacity
                        // 1) give t 0.5 at 1.5 s, so offset 20 and opacity 0.5. A zero span takes
                        // the later keyframe.
                        val t = if (span <= 0) 1.0 else (timeSec - before.time) / span
                        Pair(
                            before.offset + (after.offset - before.offset) * t,
                            before.opacity + (after.opacity - before.opacity) * t,
                        )
                    }
                }
            }
        val key =
            buildString {
                active.forEachIndexed { k, i ->
                    val (offsetFrac, alpha) = alphas[k]
                    append(i)
                    append(':')
                    // Offsets are rounded to halves and opacity to 1/255 steps, so smaller changes
                    // reuse the previous composite.
                    append(Math.round(offsetFrac * 2))
                    append(':')
                    append(Math.round(alpha * 255))
                    append(',')
                }
            }
        // A matching key returns the very bitmap of the last redraw.
        cachedBitmap?.let { if (key == cacheKey) return it }
        // alternate between two lazily created buffers
        bufferIndex = 1 - bufferIndex
        val target =
            buffers[bufferIndex]
                ?: Bitmap.createBitmap(entries.width, entries.height, Bitmap.Config.ARGB_8888)
                    .also { buffers[bufferIndex] = it }
        // The buffer is cleared to transparent so pixels outside every overlay stay see-through.
        target.eraseColor(0)
        val canvas = Canvas(target)
        active.forEachIndexed { k, i ->
            val bitmap = bitmaps[i] ?: return@forEachIndexed
            val (offsetFrac, alpha) = alphas[k]
            // Near-zero opacity is skipped; larger values are clamped to 0..1 before becoming a
            // 0..255 alpha.
            if (alpha <= 0.002) return@forEachIndexed
            val placement = entries.overlays[i].bounds
            // The offset shifts the bounds horizontally only, and the whole image is stretched
            // into the shifted rect.
            rect.set(
                placement.left + offsetFrac.toFloat(),
                placement.top.toFloat(),
                placement.right + offsetFrac.toFloat(),
                placement.bottom.toFloat(),
            )
            paint.alpha = (alpha.coerceIn(0.0, 1.0) * 255).toInt()
            canvas.drawBitmap(bitmap, null, rect, paint)
        }
        paint.alpha = 255
        cacheKey = key
        cachedBitmap = target
        return target
    }
}

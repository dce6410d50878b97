/*
 * Opens path in a MediaExtractor, picks the first track whose MIME type starts with audio/, and
 * builds a decoder from that track's format, configured with no surface and started. Each of the
 * two setup stages releases what exists so far and rethrows, so a constructor that throws leaves
 * no extractor or codec open.
 */
package app.media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException

/** The first audio track of [path], selected in an extractor, with a started decoder for it. */
class AudioDecoder(val path: String) {
    val extractor = MediaExtractor()
    val format: MediaFormat
    val codec: MediaCodec

    init {
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).firstOrNull {
                // A track with no MIME key gives null here and is skipped rather than throwing.
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("$path has no audio track")
            extractor.selectTrack(track)
            format = extractor.getTrackFormat(track)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        // This is a separate stage because only from here on is there a codec to release as well.
        try {
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (e: Exception) {
            codec.release()
            extractor.release()
            throw e
        }
    }
}

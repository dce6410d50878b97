// Stand-in for Media3 common (part of a renderer, not served here): media items and effects as
// the app describes them.
package androidx.media3.common

import android.net.Uri

interface Effect

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
}

class MediaItem private constructor(val uri: Uri, val imageDurationMs: Long) {
    class Builder {
        private var uri: Uri = Uri.EMPTY
        private var imageDurationMs = 0L

        fun setUri(uri: Uri) = apply { this.uri = uri }

        fun setImageDurationMs(durationMs: Long) = apply { imageDurationMs = durationMs }

        fun build() = MediaItem(uri, imageDurationMs)
    }

    companion object {
        @JvmStatic
        fun fromUri(uri: Uri) = MediaItem(uri, 0L)
    }
}

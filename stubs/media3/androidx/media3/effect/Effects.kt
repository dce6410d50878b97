// Stand-in for Media3 effects (part of a renderer, not served here): the effects the app asks
// for. Pixels are not processed; the stand-in Transformer reads the output size from the
// Presentation and asks each BitmapOverlay for its bitmap at each frame.
package androidx.media3.effect

import android.graphics.Bitmap
import androidx.media3.common.Effect

class Presentation private constructor(val width: Int, val height: Int, val layout: Int) : Effect {
    companion object {
        const val LAYOUT_SCALE_TO_FIT = 0
        const val LAYOUT_SCALE_TO_FIT_WITH_CROP = 1
        const val LAYOUT_STRETCH_TO_FIT = 2

        @JvmStatic
        fun createForWidthAndHeight(width: Int, height: Int, layout: Int) = Presentation(width, height, layout)
    }
}

class ScaleAndRotateTransformation private constructor(val scaleX: Float, val scaleY: Float) : Effect {
    class Builder {
        private var scaleX = 1f
        private var scaleY = 1f

        fun setScale(scaleX: Float, scaleY: Float) = apply {
            this.scaleX = scaleX
            this.scaleY = scaleY
        }

        fun build() = ScaleAndRotateTransformation(scaleX, scaleY)
    }
}

interface TextureOverlay

abstract class BitmapOverlay : TextureOverlay {
    abstract fun getBitmap(presentationTimeUs: Long): Bitmap
}

class OverlayEffect(val overlays: List<TextureOverlay>) : Effect

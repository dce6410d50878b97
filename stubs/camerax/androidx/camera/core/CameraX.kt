// Stand-in for CameraX core (a camera device, not served here): the cameras, their use cases and
// what the app reads of them. The device has a front and a back camera that run at 15 to 30 fps.
package androidx.camera.core

import android.util.Range

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)

        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

interface CameraInfo {
    fun getSupportedFrameRateRanges(): Set<Range<Int>>

    fun getLensFacing(): Int
}

interface Camera {
    fun getCameraInfo(): CameraInfo
}

/** A use case; the camera it is bound to, if any. */
abstract class UseCase {
    var camera: Camera? = null
    var targetFrameRate: Range<Int>? = null
}

class Preview private constructor() : UseCase() {
    /** Where the preview's frames go. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(lensFacing: Int)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        camera?.let { provider?.onSurfaceRequested(it.getCameraInfo().getLensFacing()) }
    }

    class Builder {
        private var range: Range<Int>? = null

        fun setTargetFrameRate(range: Range<Int>): Builder = apply { this.range = range }

        fun build(): Preview = Preview().also { it.targetFrameRate = range }
    }
}

// Stand-in for CameraX's ProcessCameraProvider (a camera device, not served here).
package androidx.camera.lifecycle

import android.content.Context
import android.util.Range
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<UseCase>()

    fun getCameraInfo(selector: CameraSelector): CameraInfo = DeviceCamera(selector.lensFacing).getCameraInfo()

    /** Binds the use cases to the camera; a destroyed lifecycle or an unsupported frame rate cannot be bound. */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "The lifecycle is destroyed." }
        val camera = DeviceCamera(selector.lensFacing)
        for (useCase in useCases) {
            val range = useCase.targetFrameRate
            require(range == null || range in camera.getCameraInfo().getSupportedFrameRateRanges()) {
                "No frame rate $range."
            }
        }
        for (useCase in useCases) {
            useCase.camera = camera
            bound.add(useCase)
            // A bound preview starts feeding its view.
            if (useCase is Preview) useCase.setSurfaceProvider(useCase.surfaceProvider)
        }
        return camera
    }

    fun unbindAll() {
        for (useCase in bound) useCase.camera = null
        bound.clear()
    }

    private class DeviceCamera(val lensFacing: Int) : Camera {
        override fun getCameraInfo(): CameraInfo = object : CameraInfo {
            // Every camera here reports the same fixed ranges, 15–30 and 30–30 fps, whereas
            // CameraX asks the device.
            override fun getSupportedFrameRateRanges(): Set<Range<Int>> = setOf(Range(15, 30), Range(30, 30))

            override fun getLensFacing(): Int = lensFacing
        }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}

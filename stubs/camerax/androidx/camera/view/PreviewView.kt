// Stand-in for CameraX's PreviewView (a camera device, not served here): a plain view that shows
// which camera feeds it.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    var implementationMode = ImplementationMode.PERFORMANCE
    var scaleType = ScaleType.FILL_CENTER

    /** The lens facing of the camera whose frames the view shows, or -1. */
    var lensFacing = -1
        private set

    val surfaceProvider = Preview.SurfaceProvider { facing ->
        lensFacing = facing
        contentDescription = if (facing == CameraSelector.LENS_FACING_FRONT) "front camera" else "back camera"
    }
}

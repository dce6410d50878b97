/*
 * Exposes a PreviewView to Flutter as a platform view; dispose unhooks it from the factory's
 * CameraRecorder.
 */
package app.media

import android.view.View
import androidx.camera.view.PreviewView
import io.flutter.plugin.platform.PlatformView

class CameraPreviewView(
    private val view: PreviewView,
    private val factory: CameraPreviewViewFactory,
) : PlatformView {

    override fun getView(): View {
        return view
    }

    override fun dispose() {
        val controller = factory.controller
        // detach only while the controller still shows this platform view
        if (controller.previewView === view) {
            controller.previewView = null
            // Without this the preview would keep its surface provider pointing at a view that is
            // being disposed.
            controller.preview?.setSurfaceProvider(null)
        }
    }
}

/*
 * Creates a PreviewView for each Flutter platform-view request and makes it the recorder's current
 * preview target. It wraps the view with this factory so that dispose can check the view is still
 * current.
 */
package app.media

import android.content.Context
import androidx.camera.view.PreviewView
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CameraPreviewViewFactory(
    val controller: CameraRecorder,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView {
        val view =
            PreviewView(context).apply {
                // COMPATIBLE makes CameraX render through a TextureView; FILL_CENTER fills the
                // view and crops the overflow.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
                setBackgroundColor(0xFF1B2130.toInt())
            }

        controller.previewView = view
        controller.preview?.setSurfaceProvider(view.surfaceProvider)

        return CameraPreviewView(view, this)
    }
}

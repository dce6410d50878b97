/*
 * Binds a CameraX preview and video-capture pair to a lifecycle, trying a 30 fps frame range first
 * and then the camera's own rate. The caller sets cameraProvider, lifecycleOwner and optionally
 * previewView, then calls bindCamera. bindCamera picks the camera from useFrontCamera and hands
 * each attempt to bindWithFrameRate.
 */
package app.media

import android.util.Log
import android.util.Range
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import java.io.File

/// Everything the camera side needs to show and expose the preview.
class CameraRecorder {

  var previewView: PreviewView? = null
  var lifecycleOwner: LifecycleOwner? = null

  var cameraProvider: ProcessCameraProvider? = null
  var preview: Preview? = null
  var videoCapture: VideoCapture<Recorder>? = null

  /**
   * Read only while binding, so switching cameras takes effect on the next bindCamera call.
   */
  var useFrontCamera = false
  var recording: Recording? = null
  var outputFile: File? = null
  var startTimeMillis = 0L
  var isRecording = false

  var pendingStart = false

  var listener: ((String?) -> Unit)? = null

  /**
   * Handles an event of the take that `start` began. The take's end answers the waiting `stop`
   * with the file's path, or with null after deleting the file when the take was discarded
   * (pendingStart) or failed. Events of a take that a later `start` has replaced are left alone:
   * they name another file, or arrive before the new take's first event.
   */
  fun onRecordEvent(event: VideoRecordEvent, isFirst: Boolean) {
    val file = (event.outputOptions as? FileOutputOptions)?.file
    if ((!isFirst && !isRecording) || (file != null && file != outputFile)) return
    when (event) {
      is VideoRecordEvent.Start -> isRecording = true
      is VideoRecordEvent.Finalize -> {
        val discard = pendingStart || event.hasError()
        val take = outputFile
        if (discard) take?.delete()
        recording = null
        isRecording = false
        pendingStart = false
        val reply = listener
        listener = null
        reply?.invoke(if (discard) null else take?.path)
      }
    }
  }

  fun bindCamera(): Boolean {
    val provider = cameraProvider ?: return false
    val selector =
      if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA
      else CameraSelector.DEFAULT_BACK_CAMERA

    // Ask for 30 fps rather than take what comes. Devices that do not offer such a range,
    // or where binding with it fails, fall back to the camera's own rate.
    val limited =
      try {
        provider.getCameraInfo(selector).getSupportedFrameRateRanges().filter {
          it.upper == TARGET_FPS && it.lower > 0
        }
      } catch (e: Exception) {
        // Not fatal: binding without a range is still tried.
        Log.w(TAG, "frame rates: ${e.message}")
        emptyList()
      }
    if (limited.isNotEmpty()) {
      // Among ranges ending at 30, the highest lower bound wins: of [15, 30], [24, 30] and [30,
      // 30], the fixed [30, 30] is chosen. If binding with it fails, a second attempt without a
      // range follows.
      if (bindWithFrameRate(selector, limited.maxBy { it.lower })) return true
    }
    return bindWithFrameRate(selector, null)
  }

  fun bindWithFrameRate(selector: CameraSelector, range: Range<Int>?): Boolean {
    val provider = cameraProvider ?: return false
    val owner = lifecycleOwner ?: return false
    return try {
      // All use cases are released before the new pair is bound. preview and videoCapture are
      // reassigned only after bindToLifecycle returns, so a failed attempt leaves nothing bound
      // while the fields keep their earlier objects.
      provider.unbindAll()

      val newPreview =
        Preview.Builder()
          .apply {
            if (range != null) {
              setTargetFrameRate(range)
            }
          }
          .build()
      previewView?.let { newPreview.setSurfaceProvider(it.surfaceProvider) }

      // Full HD is requested. Where the device cannot record it, the fallback anchored at HD
      // prefers a lower quality to a higher one. The 12 Mbit/s bitrate is the same one the
      // exporter encodes with.
      val recorder =
        Recorder.Builder()
          .setQualitySelector(
            QualitySelector.from(
              Quality.FHD,
              FallbackStrategy.lowerQualityOrHigherThan(Quality.HD),
            )
          )
          .setTargetVideoEncodingBitRate(12_000_000)
          .build()

      val newVideoCapture =
        VideoCapture.Builder(recorder)
          .apply {
            if (range != null) {
              setTargetFrameRate(range)
            }
          }
          .build()

      // Skipped when the preview view is not attached to a display, which leaves the capture at
      // its default rotation.
      previewView?.display?.let { display -> newVideoCapture.setTargetRotation(display.rotation) }

      provider.bindToLifecycle(owner, selector, newPreview, newVideoCapture)
      preview = newPreview
      videoCapture = newVideoCapture
      Log.i(TAG, "camera bound at ${range ?: "the camera's own"} fps")
      true
    } catch (e: Exception) {
      Log.w(TAG, "camera bind at $range fps: ${e.message}", e)
      false
    }
  }

  companion object {
    private const val TAG = "take_video"
    private const val TARGET_FPS = 30
  }
}

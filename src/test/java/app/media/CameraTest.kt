/*
 * Drives the "take_video" channel through camera permission, opening the preview, recording takes,
 * grabbing thumbnails, saving to the shared video collection, and querying input gain. call()
 * returns only the payload at index 1 of the answer, or null when no answer arrives. open()
 * requests camera permission, grants it through the harness and opens the front camera, so each
 * recording test starts from an open camera. The second test covers takes that are cancelled,
 * replaced while running, or flipped mid-take.
 */
package app.media

import android.Manifest
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Dart

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val dart = Dart {}
    private val files = RuntimeEnvironment.getApplication().filesDir

    @Before
    fun launch() = dart.launch()

    /**
     * Methods that answer nothing are checked with null, since ?.get(1) yields null both for a
     * null payload and for a missing answer.
     */
    private fun call(method: String, arguments: Any? = null) = dart.call("take_video", method, arguments)?.get(1)

    private fun open() {
        dart.call("take_video", "requestCameraPermission")
        dart.answerPermissions(true, listOf(Manifest.permission.CAMERA))
        assertEquals(true, call("open", mapOf("front" to true)))
    }

    @Test
    fun recordsATakeAndSavesIt() {
        assertEquals("undetermined", call("cameraPermission"))
        // Starting before the camera is open answers false.
        assertEquals(false, call("start", mapOf("path" to "$files/early.mp4")))
        open()
        assertEquals("granted", call("cameraPermission"))
        val view = dart.view("take_video/preview")!!
        // Flipping away from the front camera answers false, and the preview view's content
        // description then names the back camera.
        assertEquals(false, call("flip"))
        assertEquals("back camera", view.contentDescription)
        assertEquals(true, call("start", mapOf("path" to "$files/takes/one.mp4")))
        dart.idle(500)
        val take = call("stop") as String
        assertEquals("$files/takes/one.mp4", take)
        val extractor = MediaExtractor().apply { setDataSource(take) }
        assertEquals("video/avc", extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME))
        // The take's duration comes from the 500 ms of idle between start and stop, within 0.1 s.
        assertEquals(0.5, extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1e6, 0.1)

        assertEquals(true, call("thumbnail", mapOf("videoPath" to take, "outPath" to "$files/still.jpg", "at" to 0.2, "maxSize" to 320)))
        val still = BitmapFactory.decodeFile("$files/still.jpg")
        assertEquals(320, still.width)
        // The frame is scaled so its longer side is maxSize, so 320x180 means a 16:9 picture.
        assertEquals(180, still.height)
        assertEquals(false, call("thumbnail", mapOf("videoPath" to "$files/none.mp4", "outPath" to "$files/none.jpg")))

        assertEquals("saved", call("saveToPhotos", mapOf("path" to take)))
        RuntimeEnvironment.getApplication().contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("one.mp4", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
            // IS_PENDING 0 means the saved entry was published, and the file at DATA has the same
            // length as the take.
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)))
            assertEquals(File(take).length(), File(it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length())
        }
        assertEquals("failed", call("saveToPhotos", mapOf("path" to "$files/none.mp4")))
        // start without a path answers "INVALID_ARGS" instead of a boolean.
        assertEquals("INVALID_ARGS", call("start", emptyMap<String, Any>()))
        assertEquals(mapOf("settable" to false, "gain" to 0.5), call("inputGain"))
        assertEquals(false, call("setInputGain", mapOf("gain" to 0.2)))
        assertTrue(call("takeInput") is String)
        assertEquals(false, call("rawMicrophone"))
        assertEquals(null, call("close"))
    }

    @Test
    fun discardedReplacedAndFlippedTakes() {
        open()
        call("start", mapOf("path" to "$files/a.mp4"))
        assertEquals(true, call("flip"))
        // cancel stops the running take and deletes its file.
        assertEquals(null, call("cancel"))
        assertTrue(!File("$files/a.mp4").exists())

        call("start", mapOf("path" to "$files/b.mp4"))
        dart.idle(100)
        // A new take replaces the running one, whose end does not touch the new take.
        call("start", mapOf("path" to "$files/c.mp4"))
        dart.idle(100)
        // The replaced take's file stays on disk, and stop answers the new take's path.
        assertTrue(File("$files/b.mp4").exists())
        assertEquals("$files/c.mp4", call("stop"))
        // A second stop with no take running answers null.
        assertEquals(null, call("stop"))
    }
}

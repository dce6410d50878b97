/*
 * Checks video export on "take_video". A recorded take, an audio file, a keyframed image layer and
 * an end card are combined into one film whose audio is cut to the picture's length. record()
 * launches the harness, grants camera permission and records one take. film() builds the export
 * arguments and writes their input files again on each call. Other tests check that every export
 * is answered when another export or cancelExport replaces it. They also drive TimedBitmapOverlay
 * directly with an ExportFilm, and call VideoExporter.remux on a hand-built one-track MP4.
 */
package app.media

import android.Manifest
import android.graphics.Color
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Dart
import start.Inputs

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private val dart = Dart {}

    private fun call(method: String, arguments: Any? = null) = dart.call("take_video", method, arguments)?.get(1)

    private fun record(seconds: Long): String {
        dart.launch()
        dart.call("take_video", "requestCameraPermission")
        dart.answerPermissions(true, listOf(Manifest.permission.CAMERA))
        call("open")
        call("start", mapOf("path" to "$files/take.mp4"))
        dart.idle(seconds)
        // stop answers the take's path, which the callers feed to export.
        return call("stop") as String
    }

    private fun tracks(path: String) = MediaExtractor().run {
        setDataSource(path)
        (0 until trackCount).map { getTrackFormat(it) }.associate {
            // Each track is keyed by the top-level part of its MIME type ("video" or "audio") and
            // holds its duration in seconds; a second track of the same kind would replace the
            // first.
            it.getString(MediaFormat.KEY_MIME)!!.substringBefore('/') to it.getLong(MediaFormat.KEY_DURATION) / 1e6
        }.also { release() }
    }

    /**
     * A duration of 1.0 s plus endCardSeconds of 0.5 gives the 1.5 s film the first test expects;
     * the layer is shown from 0.2 s to 0.6 s with two keyframes.
     */
    private fun film(take: String, out: String) = mapOf("videoPath" to take, "outPath" to out, "width" to 360, "height" to 640,
        "duration" to 1.0, "audioPath" to Inputs.wav(File(files, "band.wav"), 44100, 2, 3.0, 330.0).path, "mirror" to true,
        "layers" to listOf(mapOf("path" to Inputs.png(File(files, "logo.png"), 40, 20).path, "x" to 10, "y" to 10,
            "width" to 40, "height" to 20, "start" to 0.2, "end" to 0.6, "keys" to listOf(listOf(0.2, 0, 0), listOf(0.6, 30, 1)))),
        "endCardPath" to Inputs.png(File(files, "card.png"), 360, 640).path, "endCardSeconds" to 0.5)

    @Test
    fun exportsTheFilmWithItsAudioCutToThePicture() {
        val take = record(1000)
        // With no export running, exportProgress answers null.
        assertEquals(null, call("exportProgress"))
        assertEquals(listOf("success", null), dart.call("take_video", "export", film(take, "$files/film.mp4")))
        val film = tracks("$files/film.mp4")
        assertEquals(1.5, film["video"]!!, 0.15)
        assertEquals(film["video"]!!, film["audio"]!!, 0.05)
        // Export writes an intermediate picture at outPath plus ".picture.mp4" and removes it once
        // the film is done.
        assertTrue(!File("$files/film.mp4.picture.mp4").exists())
        assertEquals("INVALID_ARGS", call("export", film(take, "$files/x.mp4") - "width"))
        // A missing take answers an error message that names the file.
        assertTrue((call("export", film("$files/none.mp4", "$files/y.mp4")) as String).contains("none.mp4"))
    }

    @Test
    fun everyExportIsAnsweredWhenAnotherOrCancelExportReplacesIt() {
        val take = record(300)
        val answers = ArrayList<Any?>()
        val executor = dart.activity.flutterEngine.dartExecutor
        executor.sendFromDart("take_video", MethodCall("export", film(take, "$files/one.mp4"))) { answers.add((it as List<*>)[1]) }
        executor.sendFromDart("take_video", MethodCall("export", film(take, "$files/two.mp4"))) { answers.add((it as List<*>)[1]) }
        dart.idle(1000)
        // The second export replaces the first: the first is answered "export cancelled" and
        // leaves no intermediate file, and the second finishes with null.
        assertEquals(listOf("export cancelled", null), answers)
        assertTrue(File("$files/two.mp4").exists())
        assertTrue(!File("$files/one.mp4.picture.mp4").exists())

        executor.sendFromDart("take_video", MethodCall("export", film(take, "$files/three.mp4"))) { answers.add((it as List<*>)[1]) }
        // Idling for zero time lets the export start, so the progress query finds it running.
        dart.idle(0)
        executor.sendFromDart("take_video", MethodCall("exportProgress", null)) { answers.add((it as List<*>)[1]) }
        executor.sendFromDart("take_video", MethodCall("cancelExport", null)) { answers.add((it as List<*>)[1]) }
        dart.idle(500)
        assertEquals(listOf(null, "export cancelled"), answers.drop(3))
        // The progress reported mid-export lies between 0 and 0.97.
        assertTrue(answers[2] as Double in 0.0..0.97)
        // A cancelled export leaves neither its output nor its intermediate file.
        assertTrue(!File("$files/three.mp4").exists() && !File("$files/three.mp4.picture.mp4").exists())
    }

    @Test
    fun layersShowInTheirWindowMovedAndFadedByKeyframes() {
        val logo = Inputs.png(File(files, "logo.png"), 20, 20)
        // The layer covers 10..30 on each axis and is shown from 1 s to 2 s. The test expects that
        // at 1.5 s it is shifted 20 px with half opacity, which is the midpoint between its two
        // keyframes.
        val film = ExportFilm("v", null, "o", 100, 60, false, listOf(OverlayClip(logo.path, RectF(10f, 10f, 30f, 30f), 1.0, 2.0,
            listOf(Keyframe(1.0, 0.0, 0.0), Keyframe(2.0, 40.0, 1.0)))), null, 0.0, 30)
        val overlay = TimedBitmapOverlay(film)
        // getBitmap takes microseconds, so 500_000 is 0.5 s, before the window, and nothing is
        // drawn.
        assertEquals(0, Color.alpha(overlay.getBitmap(500_000).getPixel(20, 20)))
        val middle = overlay.getBitmap(1_500_000)
        assertEquals(0, Color.alpha(middle.getPixel(20, 20)))
        assertEquals(128.0, Color.alpha(middle.getPixel(40, 20)).toDouble(), 2.0)
        // At 2.0 s, the window's end, nothing is drawn even where the layer would sit after its 40
        // px move.
        assertEquals(0, Color.alpha(overlay.getBitmap(2_000_000).getPixel(50, 20)))
    }

    @Test
    fun remuxCutsTheAudioAtThePicturesEnd() {
        val picture = File(files, "picture.mp4")
        val muxer = MediaMuxer(picture.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 16, 16))
        muxer.start()
        // 31 samples are spaced 33,333 µs apart, so the last one starts at 1.0 s.
        for (i in 0..30) muxer.writeSampleData(0, ByteBuffer.wrap(byteArrayOf(1)), MediaCodec.BufferInfo().apply { set(0, 1, i * 33_333L, 1) })
        muxer.stop()
        muxer.release()
        // The three-second audio is longer than the picture, so remux has to cut it.
        val audio = Inputs.wav(File(files, "long.wav"), 8000, 1, 3.0, 100.0)
        VideoExporter.remux(picture, File(files, "final.mp4"), audio.path)
        val film = tracks("$files/final.mp4")
        // The cut falls after the last sample that starts within the picture.
        assertTrue(film.toString(), film["audio"]!! in 1.0..1.2)
        VideoExporter.remux(picture, File(files, "silent.mp4"), null)
        // With no audio path, the result has only the video track.
        assertEquals(setOf("video"), tracks("$files/silent.mp4").keys)
    }
}

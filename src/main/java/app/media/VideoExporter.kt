/*
 * Runs one Media3 export at a time and remuxes its result. export cancels any running job, builds
 * a sequence of the silenced source video with its effects and an optional still, and starts a
 * Transformer on a staging file. activeTransformer, activeCallback and activeOutput describe that
 * job for cancel. remux joins one file's video with another file's audio through copyTrack.
 */
package app.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import com.google.common.collect.ImmutableList
import java.io.File
import java.nio.ByteBuffer

object VideoExporter {
    val handler = Handler(Looper.getMainLooper())

    var activeTransformer: Transformer? = null

    /**
     * Volatile, so a write from ExportListener's callback thread is seen by any thread that reads
     * it.
     */
    @Volatile
    var exportDone = false

    /** The callback and staging file of the export that activeTransformer runs. */
    var activeCallback: ExportErrorCallback? = null
    var activeOutput: File? = null

    fun export(
        context: Context,
        project: ExportFilm,
        onError: ExportErrorCallback,
    ) {
        // A running export is cancelled first, which answers its callback with export cancelled
        // and deletes its staging file.
        cancel()

        // The output is staged beside the target with a suffix, so film.mp4 becomes
        // film.mp4.picture.mp4; any leftover copy is deleted first.
        val outputFile =
            File("${project.outputPath}.picture.mp4").also { it.delete() }

        // Scales the picture to fill width by height and crops the overflow. The still reuses this
        // effect, so both items share one frame size.
        val pictureEffect =
            Presentation.createForWidthAndHeight(
                project.width,
                project.height,
                Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP,
            )

        // Effects run in list order: scale and crop, then the optional mirror, then overlays.
        // Overlay bounds are therefore in output pixels, and overlays are not mirrored.
        val videoEffects =
            project
                .mirrored
                .let { flip ->
                    val mirror =
                        if (flip) {
                            ScaleAndRotateTransformation.Builder()
                                .setScale(-1f, 1f)
                                .build()
                        } else {
                            null
                        }

                    arrayListOf<Effect>(pictureEffect).also { effects ->
                        if (mirror != null) {
                            effects.add(mirror)
                        }
                    }
                }.apply {
                    add(
                        OverlayEffect(
                            ImmutableList.of(TimedBitmapOverlay(project)),
                        ),
                    )
                }

        val videoItem =
            EditedMediaItem.Builder(
                MediaItem.fromUri(
                    Uri.fromFile(
                        File(project.videoPath),
                    ),
                ),
            )
                .setRemoveAudio(true)
                .setEffects(
                    Effects(
                        ImmutableList.of(),
                        ImmutableList.copyOf(videoEffects),
                    ),
                ).build()

        val sequences = arrayListOf(videoItem)
        val thumbnail = project.stillPath

        // The still is appended only when stillPath names an existing file and stillSeconds is
        // positive. A value of 1.5 s shows it for 1500 ms at the film's frame rate.
        if (thumbnail != null && project.stillSeconds > 0.0 && File(thumbnail).exists()) {
            sequences.add(
                EditedMediaItem.Builder(
                    MediaItem.Builder()
                        .setUri(Uri.fromFile(File(thumbnail)))
                        .setImageDurationMs(
                            (project.stillSeconds * 1000).toLong(),
                        ).build(),
                )
                    .setFrameRate(project.frameRate)
                    .setEffects(
                        Effects(
                            ImmutableList.of(),
                            ImmutableList.of(pictureEffect),
                        ),
                    ).build(),
            )
        }

        // One sequence plays its items back to back, so the still follows the video in the same
        // file.
        val composition =
            Composition.Builder(
                EditedMediaItemSequence.Builder(sequences).build(),
            ).build()

        val transformer =
            Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .addListener(ExportListener(outputFile, project, onError))
                .build()

        // These are recorded before start so that a later cancel can stop this job, delete its
        // file and answer its callback.
        activeTransformer = transformer
        activeCallback = onError
        activeOutput = outputFile
        transformer.start(composition, outputFile.path)
    }

    /**
     * Cancels the export in flight, if any. A cancelled Transformer calls no listener, so its
     * export is answered here and its staging file removed.
     */
    fun cancel() {
        val transformer = activeTransformer ?: return
        activeTransformer = null
        transformer.cancel()
        activeOutput?.delete()
        activeCallback?.invoke("export cancelled")
        activeCallback = null
        activeOutput = null
    }

    /**
     * Writes finalFile from muxedFile's video track, plus the audio of thumbnail when it names an
     * existing file with an audio track. That audio is cut at the video's duration. Work goes to
     * finalFile.writing.mp4 and replaces finalFile only after muxing succeeds. On failure the
     * exception propagates and finalFile is left untouched.
     */
    fun remux(
        muxedFile: File,
        finalFile: File,
        thumbnail: String?,
    ) {
        val temporaryFile = File("${finalFile.path}.writing.mp4").also { it.delete() }

        val muxer = MediaMuxer(temporaryFile.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val videoExtractor = MediaExtractor()

        val stillExtractor =
            thumbnail
                ?.takeIf { File(it).exists() }
                ?.let { MediaExtractor() }
        var audioTrack = -1

        try {
            // The sources are opened here, so one that cannot be read still releases the muxer
            // and the extractors below.
            videoExtractor.setDataSource(muxedFile.path)
            thumbnail?.let { stillExtractor?.setDataSource(it) }
            // first throws NoSuchElementException if muxedFile has no video track.
            val videoTrack =
                (0 until videoExtractor.trackCount).first { i ->
                    videoExtractor
                        .getTrackFormat(i)
                        .getString(MediaFormat.KEY_MIME)
                        ?.startsWith("video/") == true
                }

            val videoFormat = videoExtractor.getTrackFormat(videoTrack)
            // Rotation metadata is carried over so the output keeps the source orientation.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(
                    videoFormat.getInteger(MediaFormat.KEY_ROTATION),
                )
            }
            var muxTrack = muxer.addTrack(videoFormat)
            // Audio later than the video duration, in microseconds, is dropped; if no duration is
            // known, nothing is cut.
            val cut =
                if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    videoFormat.getLong(MediaFormat.KEY_DURATION)
                } else {
                    Long.MAX_VALUE
                }

            var audioMuxTrack = -1
            // Only the first audio track is used. Every track is added before muxer.start, as
            // MediaMuxer requires.
            stillExtractor?.let {
                for (i in 0 until it.trackCount) {
                    if (it
                            .getTrackFormat(i)
                            .getString(MediaFormat.KEY_MIME)
                            ?.startsWith("audio/") == true
                    ) {
                        audioTrack = i
                        break
                    }
                }

                if (audioTrack >= 0) {
                    audioMuxTrack = muxer.addTrack(it.getTrackFormat(audioTrack))
                }
            }

            muxer.start()
            // The video is copied in full before any audio, so samples are not interleaved across
            // tracks.
            copyTrack(videoExtractor, videoTrack, muxer, muxTrack, Long.MAX_VALUE)

            if (stillExtractor != null && audioMuxTrack >= 0) {
                copyTrack(stillExtractor, audioTrack, muxer, audioMuxTrack, cut)
            }

            muxer.stop()
        } finally {
            // An error from release is swallowed so that both extractors still get released.
            try {
                muxer.release()
            } catch (ignored: Exception) {
            }
            videoExtractor.release()
            stillExtractor?.release()
        }

        // Reached only after a successful stop. finalFile is removed first because File.renameTo
        // is not guaranteed to replace an existing file.
        finalFile.delete()

        // A failed rename throws IllegalStateException and leaves the temporary file in place.
        check(temporaryFile.renameTo(finalFile)) { "could not move the film into place" }
    }

    /**
     * Copies one track's samples until the data ends or a sample passes cut, marking sync samples
     * as key frames; a cut of Long.MAX_VALUE copies everything. The track is unselected
     * afterwards, so another track can be read from the same extractor.
     */
    fun copyTrack(
        extractor: MediaExtractor,
        sourceTrack: Int,
        muxer: MediaMuxer,
        targetTrack: Int,
        cut: Long,
    ) {
        extractor.selectTrack(sourceTrack)
        val buffer = ByteBuffer.allocate(2 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        while (true) {
            info.offset = 0
            info.size =
                extractor.readSampleData(
                    buffer,
                    0,
                )

            if (info.size < 0) break

            info.presentationTimeUs = extractor.sampleTime
            // With cut at 10,000,000 µs, a sample at exactly that time is kept and any later one
            // ends the copy.
            if (info.presentationTimeUs > cut) break

            info.flags =
                if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }

            muxer.writeSampleData(targetTrack, buffer, info)
            extractor.advance()
        }

        extractor.unselectTrack(sourceTrack)
    }
}

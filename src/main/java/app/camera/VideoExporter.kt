/*
 * Produces the finished MP4 from captured footage in two ways. remux copies encoded samples from a
 * video file and an optional separate audio file into a new container without re-encoding. export
 * runs a Media3 Transformer that re-encodes the video with sizing, mirroring and overlay effects
 * and may append a still picture. Both write to a staging file beside the output; remux moves that
 * file into place itself. Starting an export cancels the transformer held in activeTransformer.
 */
package app.camera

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
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File

/// Bakes the camera's overlays into the captured video and appends a photo after it.
///
/// The photo is a separate [EditedMediaItem] appended to the SAME Composition as the video,
/// with its frameRate set from the request.
object VideoExporter {

  /// Handler on the main looper.
  val mainHandler: Handler = Handler(Looper.getMainLooper())

  /// Held so a superseded export can be stopped.
  var activeTransformer: Transformer? = null

  @Volatile
  var cancelled = false

  /// Puts the cut footage into a new container without encoding a frame. The VIDEO track
  /// is copied whole; the AUDIO is clipped to the video's duration.
  fun remux(source: File, target: File, audioPath: String?) {
    // Everything is written to a staging file next to the target first and moved into place
    // at the end.
    val staging = File("${target.path}.writing.mp4")
    staging.delete()

    val muxer = MediaMuxer(staging.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    val video = MediaExtractor()
    val audio =
      audioPath?.takeIf { java.io.File(it).exists() }?.let { MediaExtractor() }

    try {
      // The sources are opened here, so one that cannot be read still releases the muxer and the
      // extractors below.
      video.setDataSource(source.path)
      audioPath?.let { audio?.setDataSource(it) }
      // first throws if the source has no video track; the finally block still releases
      // everything, and the staging file is never moved.
      val videoTrack = (0 until video.trackCount).first {
        video.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
      }
      val videoFormat = video.getTrackFormat(videoTrack)

      // The rotation is metadata, not pixels — carry it across so the film plays upright.
      if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
        // MediaMuxer accepts the orientation hint and new tracks only before start, which is why
        // all of this comes before muxer.start.
        muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION))
      }

      val muxerVideo = muxer.addTrack(videoFormat)
      val videoDurationUs =
        if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
          videoFormat.getLong(MediaFormat.KEY_DURATION)
        } else {
          // Without a known duration the bound is Long.MAX_VALUE, so the whole audio track is
          // copied.
          Long.MAX_VALUE
        }

      var muxerAudio = -1
      var audioIndex = -1
      if (audio != null) {
        // If the audio file has no audio track, muxerAudio stays -1 and the film is written with
        // video only.
        audioIndex = (0 until audio.trackCount).firstOrNull {
          audio.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: -1
        if (audioIndex >= 0) {
          muxerAudio = muxer.addTrack(audio.getTrackFormat(audioIndex))
        }
      }

      muxer.start()
      copyTrack(video, videoTrack, muxer, muxerVideo, endUs = Long.MAX_VALUE)
      if (audio != null && muxerAudio >= 0) {
        copyTrack(audio, audioIndex, muxer, muxerAudio, endUs = videoDurationUs)
      }
      muxer.stop()
    } finally {
      // A failing release is ignored so the extractors are still freed.
      try {
        muxer.release()
      } catch (e: Exception) {
      }
      video.release()
      audio?.release()
    }

    // The old target is deleted first because renameTo can fail when the destination exists. If an
    // exception escaped above, this point is never reached and the target is left as it was.
    target.delete()
    if (!staging.renameTo(target)) {
      throw IllegalStateException("could not move the film into place")
    }
  }

  /// Copies one track's samples untouched, stopping at [endUs].
  private fun copyTrack(
    extractor: MediaExtractor,
    inputTrack: Int,
    muxer: MediaMuxer,
    outputTrack: Int,
    endUs: Long,
  ) {
    extractor.selectTrack(inputTrack)
    val buffer = java.nio.ByteBuffer.allocate(2 * 1024 * 1024)
    val info = MediaCodec.BufferInfo()

    while (true) {
      info.offset = 0
      info.size = extractor.readSampleData(buffer, 0)
      if (info.size < 0) break
      info.presentationTimeUs = extractor.sampleTime
      // Samples up to and including endUs are kept. With a video lasting 10,000,000 µs, an audio
      // sample at 10,000,000 is written, and the next one, say at 10,021,333, ends the copy.
      if (info.presentationTimeUs > endUs) break
      info.flags =
        if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
          MediaCodec.BUFFER_FLAG_KEY_FRAME
        } else {
          0
        }
      muxer.writeSampleData(outputTrack, buffer, info)
      extractor.advance()
    }
    extractor.unselectTrack(inputTrack)
  }

  /// Renders the request's overlays into the video, appends its photo if there is one,
  /// and reports the outcome to [callback].
  fun export(
    context: Context,
    request: ExportRequest,
    callback: ExportCallback,
  ) {
    // Stop an export that is still running.
    activeTransformer?.cancel()

    // Written next to the output file.
    val staging = File("${request.outputPath}.picture.mp4")
    staging.delete()

    // Applied to both the video and the picture, so the two parts come out at the same width and
    // height; the footage is scaled to cover the frame and the overflow is cropped.
    val presentation =
      Presentation.createForWidthAndHeight(
        request.width,
        request.height,
        Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP,
      )

    // Effects run in list order, so mirroring and the overlay work on frames already sized by the
    // presentation.
    val videoEffects: MutableList<Effect> = mutableListOf(presentation)
    // Flipped horizontally before the overlay is added, so the overlay itself is not mirrored.
    if (request.mirrored) {
      videoEffects.add(
        ScaleAndRotateTransformation.Builder().setScale(-1f, 1f).build()
      )
    }
    // Overlays drawn on top of the footage.
    videoEffects.add(OverlayEffect(ImmutableList.of(RequestOverlay(request))))

    val audioEffects = ImmutableList.of<AudioProcessor>()
    // The footage's own sound is removed, and the audio effects list is empty for both items.
    val videoItem =
      EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(File(request.inputPath))))
        .setRemoveAudio(true)
        .setEffects(Effects(audioEffects, ImmutableList.copyOf(videoEffects)))
        .build()

    val items: MutableList<EditedMediaItem> = mutableListOf(videoItem)
    val imagePath = request.imagePath
    // The picture is appended only when there is a path, a positive duration and an existing file;
    // otherwise the result is the footage alone. A duration of 3 seconds becomes 3000 ms.
    if (imagePath != null && request.imageDurationSec > 0 && File(imagePath).exists()) {
      val imageItem =
        EditedMediaItem.Builder(
            MediaItem.Builder()
              .setUri(Uri.fromFile(File(imagePath)))
              .setImageDurationMs((request.imageDurationSec * 1000).toLong())
              .build()
          )
          .setFrameRate(request.frameRate)
          .setEffects(Effects(audioEffects, ImmutableList.of(presentation)))
          .build()
      items.add(imageItem)
    }

    val composition =
      Composition.Builder(EditedMediaItemSequence.Builder(items).build()).build()

    // Pinned rather than left to the encoder's default, matching the bitrate the capture asks for.
    val encoderFactory =
      DefaultEncoderFactory.Builder(context)
        .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(EXPORT_BITRATE).build())
        .setEnableFallback(true)
        .build()

    val transformer =
      Transformer.Builder(context)
        .setVideoMimeType(MimeTypes.VIDEO_H264)
        .setEncoderFactory(encoderFactory)
        .addListener(TransformerListener(staging, request, callback))
        .build()

    // Stored before start so that a later export can cancel this one.
    activeTransformer = transformer
    transformer.start(composition, staging.path)
  }

  private const val EXPORT_BITRATE = 12_000_000
}

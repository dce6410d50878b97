package app.media

import android.graphics.RectF

/** Called once when an export ends: null on success, else the error text. */
typealias ExportErrorCallback = (Any?) -> Unit

/** A film to export: the recorded take at the film's size, its audio, picture layers and an end card. */
class ExportFilm(
    val videoPath: String,
    val audioPath: String?,
    val outputPath: String,
    val width: Int,
    val height: Int,
    val mirrored: Boolean,
    val overlays: List<OverlayClip>,
    val stillPath: String?,
    val stillSeconds: Double,
    val frameRate: Int,
)

/** A picture drawn into [bounds] from [showFrom] until [hideAt] (seconds, null for open), moved and faded by [keyframes]. */
class OverlayClip(
    val imagePath: String,
    val bounds: RectF,
    val showFrom: Double?,
    val hideAt: Double?,
    val keyframes: List<Keyframe>,
)

/** At [time] seconds, a layer's horizontal [offset] in pixels and its [opacity] from 0 to 1. */
class Keyframe(val time: Double, val offset: Double, val opacity: Double)

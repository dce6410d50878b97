package app.media

import mixer.AudioSource
import kotlin.math.log10

/**
 * A renderAudio source as Dart describes it, at a linear [volume], as the mixer takes it: in
 * decibels, and levelled when it is an [instrument] take.
 */
fun renderAudioSource(path: String, at: Double, volume: Float, instrument: Boolean) =
    AudioSource(path, at, (20 * log10(volume.toDouble())).toFloat(), instrument)

package app.audio2

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import kotlin.math.roundToLong

/**
 * Mixes the open stem files on an AudioTrack, fed by a thread of its own, and
 * tells the position it played.
 */
class StemMixer {
    var channelList: List<FileChannel> = emptyList()
    var fileList: List<RandomAccessFile> = emptyList()
    var totalFrames = 0L
    // The gains the thread is mixing against, replaced as a whole so the thread
    // never reads a half-written array.
    @Volatile var gains = FloatArray(0)
    @Volatile var volume = 1f
    var audioTrack: AudioTrack? = null
    var playbackThread: Thread? = null
    @Volatile var playing = false
    var positionFrames = 0L

    /**
     * close, openFiles, play and getPosition share this object's monitor.
     */
    @Synchronized
    fun close() {
        stopTrack()
        // Close errors are swallowed, so one failing file doesn't leave the rest open.
        for (file in fileList) try {
            file.close()
        } catch (e: Exception) {
        }
        fileList = emptyList()
        channelList = emptyList()
        totalFrames = 0
    }

    /** Returns the common length in frames. */
    @Synchronized
    @Throws(IOException::class)
    fun openFiles(files: List<String>): Long {
        // Reopening first stops any track and releases the earlier files.
        close()
        val opened = ArrayList<RandomAccessFile>()
        fileList = try {
            files.mapTo(opened) { RandomAccessFile(it, "r") }
        } catch (e: IOException) {
            // The files opened before the one that failed are closed again.
            opened.forEach { it.close() }
            throw e
        }
        channelList = fileList.map { it.channel }
        // A 44-byte header, then 4 bytes a frame; the shortest file sets the length.
        totalFrames = fileList.minOfOrNull { (it.length() - 44) / 4 } ?: 0L
        // Every stem starts at full gain.
        gains = FloatArray(fileList.size) { 1f }
        return totalFrames
    }

    /** Starts the thread at [seconds], with [gains] applied and [speed] as a playback rate. */
    @Synchronized
    fun play(seconds: Double, speed: Double, gains: DoubleArray) {
        stopTrack()
        check(fileList.isNotEmpty()) { "Nothing open." }
        setGains(gains)
        // 1.5 s at 44100 gives frame 66150, clamped into 0..totalFrames.
        positionFrames = (seconds * STEM_RATE).roundToLong().coerceIn(0, totalFrames)
        // At or past the end no track is made, so getPosition reports not playing.
        if (positionFrames >= totalFrames) return

        val minBytes = AudioTrack.getMinBufferSize(
            STEM_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT,
        )
        val newTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(STEM_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .build())
            .setBufferSizeInBytes(maxOf(minBytes, 65536))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { setPlaybackParams(PlaybackParams().setSpeed(speed.toFloat()).setPitch(1.0f)) }
        audioTrack = newTrack
        playing = true

        val thread = Thread(StemMixLoop(this, newTrack, positionFrames, 1), "stems-mix")
        thread.start()
        playbackThread = thread
        newTrack.play()
    }

    /** Where the mix stopped, and whether it is still going. */
    @Synchronized
    fun getPosition(): Pair<Double, Boolean> {
        val track = audioTrack ?: return Pair(positionFrames.toDouble() / STEM_RATE, false)
        // The head position is an unsigned 32-bit count held in an Int. The mask keeps it positive
        // past 2^31 frames.
        val played = track.playbackHeadPosition.toLong() and 0xFFFFFFFFL
        val reached = (positionFrames + played).coerceAtMost(totalFrames)
        // playing cleared by stopTrack also reads as finished.
        val finished = !playing || positionFrames + played >= totalFrames
        if (finished) playing = false
        return Pair(reached.toDouble() / STEM_RATE, !finished)
    }

    fun setGains(gains: DoubleArray) {
        // Gains past the given list stay at 1, extra ones are ignored, and each is clamped to
        // 0..1.
        this.gains = FloatArray(fileList.size) { gains.getOrNull(it)?.toFloat()?.coerceIn(0f, 1f) ?: 1f }
    }

    /**
     * Not synchronized itself. Its callers here hold the monitor.
     */
    fun stopTrack() {
        playing = false
        val thread = playbackThread
        if (thread != null) {
            // flush() discards whatever the track hasn't played, so the thread
            // blocked writing returns at once and the join is fast.
            audioTrack?.pause()
            audioTrack?.flush()
            // The join gives up after 500 ms, and the release below goes ahead either way.
            thread.join(500)
        }
        playbackThread = null
        audioTrack?.release()
        audioTrack = null
    }

    companion object {
        const val STEM_RATE = 44100
    }
}

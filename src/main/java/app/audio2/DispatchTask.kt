package app.audio2

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import app.metronome.AudioPlayer
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import synth.PartialSynthPlugin

/**
 * Runs one of several jobs picked by [kind]: 3 is the metronome's engine thread, 5 the synth's
 * render thread, 29 the sheet importer's reply for a [SheetImportException].
 */
class DispatchTask(val kind: Int, val target: Any, val arg: Any?) : Runnable {

    override fun run() {
        when (kind) {
            3 -> runEngine(target as AudioPlayer, (arg as Ref.IntRef).element)
            5 -> runSynth(target as PartialSynthPlugin, (arg as Ref.IntRef).element)
            // An error reply with the exception's own code and message.
            else -> {
                val error = arg as SheetImportException
                (target as MethodChannel.Result).error(error.code, error.message, null)
            }
        }
    }

    /**
     * Renders the player's blocks into a float AudioTrack until its session is replaced or nothing
     * is left to play, and schedules the player's tick for the first event each block queued.
     */
    private fun runEngine(player: AudioPlayer, session: Int) {
        val rate = synchronized(player.lock) { player.sampleRate }
        val track = floatTrack(rate, AudioPlayer.BLOCK_FRAMES * 8)
        val buffer = FloatArray(AudioPlayer.BLOCK_FRAMES)
        val timestamp = AudioTimestamp()
        // The events of a block sound once the frames already queued in the track have played.
        val latency = track.bufferSizeInFrames * 1000L / rate
        try {
            synchronized(player.lock) {
                player.frameBase = 0L
                player.hasAudioClock = false
            }
            track.play()
            while (true) {
                val earliest = synchronized(player.lock) {
                    if (player.threadSession != session) return
                    if (!player.playing && !player.scheduled && player.voiceCount == 0) {
                        player.engineRunning = false
                        return
                    }
                    player.renderBlock(buffer, latency)
                }
                if (earliest >= 0L) player.handler.postAtTime(player.tickRunnable, earliest)
                if (track.write(buffer, 0, buffer.size, AudioTrack.WRITE_BLOCKING) < 0) return
                synchronized(player.lock) {
                    player.frameBase += buffer.size
                    if (track.getTimestamp(timestamp)) {
                        player.audioFrameBase = timestamp.framePosition
                        player.audioTimeBase = timestamp.nanoTime
                        player.hasAudioClock = true
                    }
                }
            }
        } finally {
            synchronized(player.lock) {
                if (player.threadSession == session) player.engineRunning = false
            }
            track.release()
        }
    }

    /**
     * Renders the synth into a 44.1 kHz float AudioTrack until its generation is over, or nothing
     * sounds while no key is held.
     */
    private fun runSynth(plugin: PartialSynthPlugin, generation: Int) {
        val buffer = FloatArray(512)
        try {
            val track = floatTrack(plugin.engine.sampleRate.toInt(), 4096)
            try {
                track.play()
                while (true) {
                    synchronized(plugin.lock) {
                        if (plugin.generation != generation) return
                        if (!plugin.holding && plugin.engine.partials.none { it.active }) return
                        plugin.engine.render(buffer)
                    }
                    if (track.write(buffer, 0, buffer.size, AudioTrack.WRITE_BLOCKING) < 0) return
                }
            } finally {
                track.release()
            }
        } finally {
            synchronized(plugin.lock) { plugin.threadRunning = false }
        }
    }

    private fun floatTrack(rate: Int, frames: Int): AudioTrack {
        val minBytes = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(rate)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build())
            .setBufferSizeInBytes(maxOf(minBytes, frames * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }
}

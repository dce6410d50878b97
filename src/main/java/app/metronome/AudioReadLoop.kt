/*
 * Runs on its own thread, reading float samples from AudioRecord in blocking reads of about 10 ms
 * and packing them into chunks of two reads' length. Each full chunk is posted, with the time of
 * its first sample, to the recorder's main-thread handler as an AudioChunkTask. The loop runs only
 * while recorder.state equals the session it was given. Once it ends, for any reason, it stops and
 * releases the AudioRecord.
 */
package app.metronome

import android.media.AudioRecord
import android.media.AudioTimestamp
import android.os.Process
import kotlin.math.max

internal class AudioReadLoop(
    val recorder: AudioRecorder,
    val audioRecord: AudioRecord,
    val sampleRate: Int,
    val session: Int,
) : Runnable {
    override fun run() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (_: Exception) {
        }
        // For example, 48000 Hz gives 480 frames per read and a 960-sample chunk; max keeps at
        // least one frame for rates below 100.
        val readSize = max(1, sampleRate / 100)
        val read = FloatArray(readSize)
        val chunk = FloatArray(
            readSize * 2,
        )
        var pending = 0
        var startMicros = 0.0
        var frame = 0L
        val ts = AudioTimestamp()
        try {
            while (recorder.state == session) {
                val n = audioRecord.read(read, 0, readSize, AudioRecord.READ_BLOCKING)
                // A negative count is an error code, so the loop exits and the finally block
                // releases the recorder.
                if (n < 0) return
                if (n == 0) continue
                val bufferEnd = System.nanoTime()
                // Start time of this buffer in nanoseconds, from the hardware timestamp when available.
                val start = if (audioRecord.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                    // Extrapolates from the timestamp's frame position to the first frame of this
                    // buffer: with framePosition 1000, frame 1480 and 48000 Hz, the start is
                    // ts.nanoTime plus 10 ms.
                    ts.nanoTime + (frame - ts.framePosition) * 1_000_000_000.0 / sampleRate
                } else {
                    // With no timestamp, the buffer's last sample is taken to arrive now, and its
                    // duration is subtracted.
                    bufferEnd - n * 1_000_000_000.0 / sampleRate
                }
                frame += n
                var offset = 0
                while (offset < n) {
                    if (pending == 0) {
                        // Set only when a chunk starts empty, so a chunk spanning two reads keeps
                        // its first sample's time; dividing nanoseconds by 1000 gives
                        // microseconds.
                        startMicros = (start + offset * 1_000_000_000.0 / sampleRate) / 1000.0
                    }
                    val amount = minOf(n - offset, chunk.size - pending)
                    System.arraycopy(read, offset, chunk, pending, amount)
                    pending += amount
                    offset += amount
                    if (pending == chunk.size) {
                        recorder.handler.post(
                            AudioChunkTask(recorder, startMicros, sampleRate, chunk.copyOf()),
                        )
                        pending = 0
                    }
                }
            }
        } finally {
            try {
                audioRecord.stop()
            } catch (_: Exception) {
            }
            audioRecord.release()
        }
    }
}

package app.pcm

import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

/**
 * Writes mono [samples] to [out] as float32 in [buffer]'s byte order (the callers' buffers are
 * little-endian), a buffer at a time, and adds them to [framesWritten].
 */
fun writeSamples(buffer: ByteBuffer, out: OutputStream, framesWritten: Ref.LongRef, samples: FloatArray) {
    var index = 0
    while (index < samples.size) {
        buffer.clear()
        val count = minOf(samples.size - index, buffer.capacity() / 4)
        for (k in 0 until count) buffer.putFloat(samples[index + k])
        out.write(buffer.array(), 0, count * 4)
        index += count
    }
    framesWritten.element += samples.size
}

/*
 * Mixes several 16-bit stereo WAV stems, read from file channels, into a float AudioTrack in
 * chunks of up to 2048 frames, starting at startFrame. For each chunk it reads the same frame
 * range from every stem, scales each sample by that stem's gain and sums the results, then applies
 * the master volume and writes with blocking writes. The StemMixer is asked again for the playing
 * flag, total frames, gains, channels and volume on every chunk, so changes take effect at the
 * next chunk.
 */
package app.audio2;

import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Runs a blocking loop that sums 16-bit
 * stereo stems into one float stream until playing clears or the data ends.
 */
public final class StemMixLoop implements Runnable {
    public final int kind;
    public final Object mixer;
    public final Object track;
    public final long startFrame;

    public StemMixLoop(Object mixer, Object track, long startFrame, int kind) {
        this.kind = kind;
        this.mixer = mixer;
        this.track = track;
        this.startFrame = startFrame;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                {
                    StemMixer mixer = (StemMixer) this.mixer;
                    AudioTrack track = (AudioTrack) this.track;
                    long frame = startFrame;
                    // Sizes match the 2048-frame chunk: 8192 bytes hold 2048 frames of 4 bytes
                    // each, and 4096 floats hold 2048 frames of 2 samples each.
                    ByteBuffer buffer = ByteBuffer.allocateDirect(8192).order(ByteOrder.LITTLE_ENDIAN);
                    float[] mix = new float[4096];
                    try {
                        while (mixer.getPlaying()) {
                            long totalFrames = mixer.getTotalFrames();
                            // Reaching the end returns without touching the playing flag.
                            if (frame >= totalFrames) {
                                return;
                            }
                            int frames = (int) Math.min(2048L, totalFrames - frame);
                            // Stereo: two samples per frame
                            int samples = frames * 2;
                            // Only the samples this chunk uses are zeroed, because the last chunk
                            // can be shorter than 2048 frames.
                            Arrays.fill(mix, 0, samples, 0.0F);
                            float[] volumes = mixer.getGains();
                            Iterator<FileChannel> iterator = mixer.getChannelList().iterator();
                            int stem = 0;
                            while (iterator.hasNext()) {
                                int nextStem = stem + 1;
                                FileChannel channel = iterator.next();
                                float volume;
                                // Stems beyond the end of the gains array play at full gain.
                                if (stem < volumes.length) {
                                    volume = volumes[stem];
                                } else {
                                    volume = 1.0F;
                                }
                                // A stem with zero or negative gain is not read at all and adds
                                // nothing.
                                if (!(volume <= 0.0F)) {
                                    ((Buffer) buffer).clear();
                                    // 16-bit stereo PCM: four bytes per frame
                                    ((Buffer) buffer).limit(frames * 4);
                                    // Skip the 44-byte WAV header, then advance by the bytes read
                                    long advance = 44;
                                    // For example, at frame 1000 the first read starts at byte
                                    // 4000 + 44 = 4044. If that read returns 8192 bytes, the
                                    // buffer is full and the loop stops.
                                    long position = 4 * frame;
                                    while (true) {
                                        position += advance;
                                        if (!buffer.hasRemaining()) {
                                            break;
                                        }
                                        int read = channel.read(buffer, position);
                                        // At end of file or on a zero-byte read, the loop stops
                                        // with the buffer part filled; flip then limits it to the
                                        // bytes actually read.
                                        if (read <= 0) {
                                            break;
                                        }
                                        advance = read;
                                    }
                                    ((Buffer) buffer).flip();
                                    // The shorts take the buffer's little-endian order, matching
                                    // WAV PCM, and each short is one sample.
                                    ShortBuffer shorts = buffer.asShortBuffer();
                                    // For example, a gain of 0.5 turns a sample of 16384 into
                                    // 16384 * 0.5 / 32768 = 0.25.
                                    float scale = volume / 32768.0F;
                                    int remaining = shorts.remaining();
                                    // Remaining can be fewer than samples after a short read, so
                                    // the rest of that stem's chunk adds silence.
                                    for (int index = 0; index < remaining; index++) {
                                        float current = mix[index];
                                        mix[index] = shorts.get(index) * scale + current;
                                    }
                                }
                                stem = nextStem;
                            }
                            float masterVolume = mixer.getVolume();
                            // Master volumes of 1 or above leave the mix unscaled, so this step
                            // can only lower the level.
                            if (masterVolume < 1.0F) {
                                for (int index = 0; index < samples; index++) {
                                    mix[index] *= masterVolume;
                                }
                            }
                            int written;
                            // With write mode 0 (blocking), each call returns the number of floats
                            // written, and partial writes are retried from the new offset.
                            // Clearing playing stops the write partway through a chunk.
                            for (int offset = 0; mixer.getPlaying() && offset < samples; offset += written) {
                                written = track.write(mix, offset, samples - offset, 0);
                                // A zero or negative result, such as an error code, drops the rest
                                // of this chunk.
                                if (written <= 0) {
                                    break;
                                }
                            }
                            // The frame moves ahead by the full chunk even when the write was cut
                            // short, so a cut-short chunk is never replayed.
                            frame += frames;
                        }
                    } catch (Exception ignored) {
                        // Mixing stops on any read or write failure, and the mixer then reads as
                        // not playing.
                        mixer.setPlaying(false);
                    }
                    return;
                }
        }
    }
}

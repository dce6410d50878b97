// Stand-in for the Android host's audio output (a device): Robolectric's AudioTrack drops float
// writes and never blocks. Here float writes count as played, like its other writes (the play
// head is the frames written), reach Robolectric's audio data listeners as bytes, and a blocking
// write waits as a device would once more than its buffer is queued ahead of real time, and its
// timestamp tells which frame plays when.
package org.robolectric.standin;

import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class StandInAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long startNanos = -1;
  private long framesQueued;

  @Implementation
  protected int native_write_float(float[] audioData, int offsetInFloats, int sizeInFloats, int format, boolean isBlocking) {
    ByteBuffer bytes = ByteBuffer.allocate(sizeInFloats * 4).order(ByteOrder.nativeOrder());
    bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats);
    int written = native_write_native_bytes(bytes, 0, sizeInFloats * 4, format, isBlocking);
    if (written < 0) return written;
    if (isBlocking) pace(sizeInFloats / track.getChannelCount());
    return written / 4;
  }

  private void pace(int frames) {
    long now = System.nanoTime();
    if (startNanos < 0) startNanos = now;
    framesQueued += frames;
    int rate = track.getSampleRate();
    long aheadNanos = framesQueued * 1_000_000_000L / rate - (now - startNanos);
    long bufferNanos = (long) track.getBufferSizeInFrames() * 1_000_000_000L / rate;
    if (aheadNanos > bufferNanos) {
      try {
        Thread.sleep((aheadNanos - bufferNanos) / 1_000_000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** The frame the device is presenting now, at the time it started plus the frames before it. */
  @Implementation
  protected int native_get_timestamp(long[] longArray) {
    if (startNanos < 0) return AudioTrack.ERROR;
    long played = Math.min(framesQueued, (System.nanoTime() - startNanos) * track.getSampleRate() / 1_000_000_000L);
    longArray[0] = played;
    longArray[1] = startNanos + played * 1_000_000_000L / track.getSampleRate();
    return AudioTrack.SUCCESS;
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    startNanos = -1;
    framesQueued = 0;
  }
}

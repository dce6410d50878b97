// Stand-in for the Android host's MediaMuxer (Robolectric's writes bare sample bytes that nothing
// can read back): writes its tracks' formats and every sample with its time and flags into a
// plain container that StandInMediaExtractor and StandInMediaMetadataRetriever read.
package org.robolectric.standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class StandInMediaMuxer {
  private OutputStream target;
  private DataOutputStream out;
  private final List<MediaFormat> formats = new ArrayList<>();
  private boolean started;
  private boolean stopped;
  private boolean wroteSample;

  /**
   * The output format is ignored: every file gets this stub's own container, unlike Android, which
   * writes MPEG-4, WebM or the other format asked for.
   */
  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    if (path == null) throw new IllegalArgumentException("path must not be null");
    target = new FileOutputStream(path);
  }

  @Implementation
  protected void __constructor__(FileDescriptor fd, int format) throws IOException {
    target = new FileOutputStream(fd);
  }

  @Implementation
  protected int addTrack(MediaFormat format) {
    if (started) throw new IllegalStateException("Muxer is not initialized.");
    formats.add(new MediaFormat(format));
    return formats.size() - 1;
  }

  /**
   * The degrees are dropped without a check, unlike Android, which throws IllegalArgumentException
   * for an angle other than 0, 90, 180 or 270 and records the rotation in the file.
   */
  @Implementation
  protected void setOrientationHint(int degrees) {
    if (started) throw new IllegalStateException("Can't set rotation degrees after start.");
  }

  @Implementation
  protected void start() throws IOException {
    if (started) throw new IllegalStateException("Can't start due to wrong state.");
    started = true;
    out = new DataOutputStream(new BufferedOutputStream(target));
    out.write(MediaFile.MAGIC);
    out.writeInt(formats.size());
    for (MediaFormat format : formats) MediaFile.writeFormat(out, format);
  }

  @Implementation
  protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo)
      throws IOException {
    if (!started || stopped) throw new IllegalStateException("writeSampleData called in an invalid state");
    if (trackIndex < 0 || trackIndex >= formats.size()) throw new IllegalArgumentException("trackIndex is invalid");
    ByteBuffer sample = byteBuf.duplicate();
    sample.position(bufferInfo.offset);
    sample.limit(bufferInfo.offset + bufferInfo.size);
    byte[] bytes = new byte[bufferInfo.size];
    sample.get(bytes);
    out.writeInt(trackIndex);
    out.writeLong(bufferInfo.presentationTimeUs);
    out.writeInt(bufferInfo.flags);
    out.writeInt(bytes.length);
    out.write(bytes);
    wroteSample = true;
  }

  @Implementation
  protected void stop() throws IOException {
    if (!started || stopped) throw new IllegalStateException("Can't stop due to wrong state.");
    stopped = true;
    out.close();
    // As on a device, a muxer with no sample written fails to stop.
    if (!wroteSample) throw new IllegalStateException("Failed to stop the muxer");
  }

  @Implementation
  protected void release() throws IOException {
    if (out != null) out.close();
    else if (target != null) target.close();
  }
}

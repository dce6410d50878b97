// Stand-in for the Android host's MediaExtractor (Robolectric's only returns data registered in
// code): reads a PCM WAV file as one audio/raw track, and any file StandInMediaMuxer wrote, with
// sample times, flags and seeking.
package org.robolectric.standin;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class StandInMediaExtractor {
  private MediaFile file;
  private final Set<Integer> selected = new HashSet<>();
  /** Index into file.samples of the current sample, or its size at the end. */
  private int cursor;

  @Implementation
  protected void setDataSource(String path) throws IOException {
    setDataSource(path, null);
  }

  /**
   * Headers are ignored and the path is only opened as a local file, so an http or https URL fails
   * here, unlike Android, which can stream network sources.
   */
  @Implementation
  protected void setDataSource(String path, Map<String, String> headers) throws IOException {
    Uri uri = Uri.parse(path);
    String file = "file".equals(uri.getScheme()) ? uri.getPath() : path;
    try (InputStream in = new FileInputStream(file)) {
      open(in);
    }
  }

  @Implementation
  protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
    if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
      setDataSource(uri.getPath(), headers);
      return;
    }
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IOException("Cannot open " + uri);
      open(in);
    }
  }

  @Implementation
  protected void setDataSource(FileDescriptor fd) throws IOException {
    open(new FileInputStream(fd));
  }

  @Implementation
  protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
    FileInputStream in = new FileInputStream(fd);
    in.getChannel().position(offset);
    open(new java.io.ByteArrayInputStream(in.readNBytes((int) Math.min(length, Integer.MAX_VALUE))));
  }

  private void open(InputStream in) throws IOException {
    file = MediaFile.read(in);
    selected.clear();
    cursor = 0;
  }

  private MediaFile file() {
    if (file == null) throw new IllegalStateException("No data source set.");
    return file;
  }

  @Implementation
  protected int getTrackCount() {
    return file == null ? 0 : file.formats.size();
  }

  @Implementation
  protected MediaFormat getTrackFormat(int index) {
    return new MediaFormat(file().formats.get(index));
  }

  @Implementation
  protected void selectTrack(int index) {
    if (index < 0 || index >= file().formats.size()) throw new IllegalArgumentException("Invalid track " + index);
    selected.add(index);
    skipUnselected();
  }

  @Implementation
  protected void unselectTrack(int index) {
    selected.remove(index);
    skipUnselected();
  }

  private void skipUnselected() {
    while (cursor < file.samples.size() && !selected.contains(file.samples.get(cursor).track)) cursor++;
  }

  private MediaFile.Sample current() {
    return file == null || cursor >= file.samples.size() ? null : file.samples.get(cursor);
  }

  @Implementation
  protected int readSampleData(ByteBuffer buffer, int offset) {
    MediaFile.Sample sample = current();
    if (sample == null) return -1;
    if (buffer.capacity() - offset < sample.size) throw new IllegalArgumentException("Buffer too small");
    buffer.clear();
    buffer.position(offset);
    buffer.put(file.data, sample.offset, sample.size);
    buffer.position(offset);
    buffer.limit(offset + sample.size);
    return sample.size;
  }

  @Implementation
  protected long getSampleTime() {
    MediaFile.Sample sample = current();
    return sample == null ? -1 : sample.timeUs;
  }

  /**
   * Only the sync bit of a sample's flags is reported, unlike Android, which may also report
   * encrypted or partial-frame samples.
   */
  @Implementation
  protected int getSampleFlags() {
    MediaFile.Sample sample = current();
    return sample == null ? -1 : sample.flags & MediaExtractor.SAMPLE_FLAG_SYNC;
  }

  @Implementation
  protected int getSampleTrackIndex() {
    MediaFile.Sample sample = current();
    return sample == null ? -1 : sample.track;
  }

  @Implementation
  protected boolean advance() {
    if (current() == null) return false;
    cursor++;
    skipUnselected();
    return current() != null;
  }

  /** Moves to the last sync sample at or before timeUs (the first sample when there is none). */
  @Implementation
  protected void seekTo(long timeUs, int mode) {
    // The mode is ignored and this always lands on the previous sync sample, unlike Android, which
    // honours the next-sync and closest-sync modes.
    int target = -1;
    for (int i = 0; i < file().samples.size(); i++) {
      MediaFile.Sample sample = file.samples.get(i);
      if (!selected.contains(sample.track)) continue;
      if (target < 0) target = i;
      if (sample.timeUs > timeUs) break;
      if ((sample.flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) target = i;
    }
    cursor = target < 0 ? file.samples.size() : target;
  }

  @Implementation
  protected void release() {
    file = null;
    selected.clear();
  }
}

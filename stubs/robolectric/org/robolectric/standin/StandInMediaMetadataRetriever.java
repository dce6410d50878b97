// Stand-in for the Android host's MediaMetadataRetriever (Robolectric's only knows registered
// data): reads the files StandInMediaExtractor reads. The duration is computed from their samples;
// a frame is a plain grey bitmap of the video track's size, since a decoder is a device.
package org.robolectric.standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class StandInMediaMetadataRetriever {
  private MediaFile file;

  @Implementation
  protected void setDataSource(String path) {
    try (InputStream in = new FileInputStream(path)) {
      file = MediaFile.read(in);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Implementation
  protected void setDataSource(Context context, Uri uri) {
    if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
      setDataSource(uri.getPath());
      return;
    }
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      if (in == null) throw new IllegalArgumentException("Cannot open " + uri);
      file = MediaFile.read(in);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Implementation
  protected void setDataSource(FileDescriptor fd) {
    try {
      file = MediaFile.read(new FileInputStream(fd));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private int videoTrack() {
    for (int t = 0; t < file.formats.size(); t++) {
      String mime = file.formats.get(t).getString(MediaFormat.KEY_MIME);
      if (mime != null && mime.startsWith("video/")) return t;
    }
    return -1;
  }

  /**
   * Only the duration, has-video, width and height keys are answered and every other key gives
   * null, unlike Android, which also reports keys such as the MIME type, bitrate and has-audio.
   */
  @Implementation
  protected String extractMetadata(int keyCode) {
    if (file == null) throw new IllegalStateException("No data source set.");
    int video = videoTrack();
    switch (keyCode) {
      case MediaMetadataRetriever.METADATA_KEY_DURATION:
        long duration = 0;
        for (int t = 0; t < file.formats.size(); t++) duration = Math.max(duration, file.durationUs(t));
        return String.valueOf(duration / 1000);
      case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
        return video >= 0 ? "yes" : null;
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
        return video >= 0 ? String.valueOf(file.formats.get(video).getInteger(MediaFormat.KEY_WIDTH)) : null;
      case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
        return video >= 0 ? String.valueOf(file.formats.get(video).getInteger(MediaFormat.KEY_HEIGHT)) : null;
      default:
        return null;
    }
  }

  /**
   * The option is ignored, unlike Android, which uses it to choose the previous, next or closest
   * sync frame or the closest frame.
   */
  @Implementation
  protected Bitmap getFrameAtTime(long timeUs, int option) {
    if (file == null) throw new IllegalStateException("No data source set.");
    int video = videoTrack();
    if (video < 0 || timeUs > file.durationUs(video)) return null;
    MediaFormat format = file.formats.get(video);
    Bitmap frame = Bitmap.createBitmap(
        format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.GRAY);
    return frame;
  }

  @Implementation
  protected void release() {
    file = null;
  }
}

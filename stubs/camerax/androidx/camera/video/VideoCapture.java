// Stand-in for CameraX's VideoCapture (a camera device, not served here): the use case that
// records to its output.
package androidx.camera.video;

import android.util.Range;
import androidx.camera.core.UseCase;

public final class VideoCapture<T extends VideoOutput> extends UseCase {
  private final T output;
  private int targetRotation;

  private VideoCapture(T output) {
    this.output = output;
  }

  public T getOutput() {
    return output;
  }

  public int getTargetRotation() {
    return targetRotation;
  }

  /**
   * Here the rotation is only stored; CameraX applies it to the recorded video's orientation.
   */
  public void setTargetRotation(int rotation) {
    targetRotation = rotation;
  }

  public static final class Builder<T extends VideoOutput> {
    private final T output;
    private Range<Integer> range;

    public Builder(T output) {
      this.output = output;
    }

    public Builder<T> setTargetFrameRate(Range<Integer> range) {
      this.range = range;
      return this;
    }

    public VideoCapture<T> build() {
      VideoCapture<T> capture = new VideoCapture<>(output);
      capture.setTargetFrameRate(range);
      return capture;
    }
  }
}

// Stand-in for the Flutter embedding (the host engine, not served here): app directories.
package io.flutter.util;

import android.content.Context;

public final class PathUtils {
  private PathUtils() {}

  public static String getCacheDirectory(Context applicationContext) {
    return applicationContext.getCacheDir().getPath();
  }
}

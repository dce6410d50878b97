// Stand-in for androidx.core's ActivityCompat (an AAR that Maven cannot put on a class path): the
// member the app calls, doing what it does on Android 6 and later.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
  private ActivityCompat() {}

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }
}

// Stand-in for the Flutter embedding (the host engine, not served here): plugin callbacks from the
// activity.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}

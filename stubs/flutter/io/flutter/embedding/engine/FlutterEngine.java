// Stand-in for the Flutter embedding (the host engine, not served here): the engine holds the
// messenger to Dart, the plugins and the platform view factories.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
  private final Context applicationContext;
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
  private final PluginRegistry plugins;

  public FlutterEngine(Context context) {
    this.applicationContext = context.getApplicationContext();
    this.plugins = new PluginRegistry(this);
  }

  public Context getApplicationContext() {
    return applicationContext;
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public PlatformViewRegistry getPlatformViewRegistry() {
    return platformViewRegistry;
  }

  public void destroy() {
    plugins.removeAll();
  }
}

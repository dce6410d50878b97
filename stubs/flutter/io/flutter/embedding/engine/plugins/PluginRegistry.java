// Stand-in for the Flutter embedding (the host engine, not served here): the engine's plugins.
// Each added plugin is attached to the engine, and ActivityAware ones to the activity while one
// is attached.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Flutter's PluginRegistry is an interface that the engine implements; here it is a class built
 * from the engine.
 */
public final class PluginRegistry {
  private final FlutterEngine engine;
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
  private ActivityPluginBinding activityBinding;

  public PluginRegistry(FlutterEngine engine) {
    this.engine = engine;
    this.binding = new FlutterPlugin.FlutterPluginBinding(engine.getApplicationContext(), engine);
  }

  public void add(FlutterPlugin plugin) {
    // A duplicate class returns silently here; the engine also logs a warning.
    if (has(plugin.getClass())) return;
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
    if (activityBinding != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public boolean has(Class<? extends FlutterPlugin> pluginClass) {
    for (FlutterPlugin plugin : plugins) if (plugin.getClass() == pluginClass) return true;
    return false;
  }

  public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
    for (FlutterPlugin plugin : plugins) if (plugin.getClass() == pluginClass) return plugin;
    return null;
  }

  /**
   * The engine first detaches any activity already attached; this stub replaces the binding
   * without calling onDetachedFromActivity.
   */
  public void attachToActivity(Activity activity) {
    activityBinding = new ActivityPluginBinding() {
      @Override
      public Activity getActivity() {
        return activity;
      }

      @Override
      public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
      }

      @Override
      public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.remove(listener);
      }
    };
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public void detachFromActivity() {
    if (activityBinding == null) return;
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
    }
    activityBinding = null;
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }

  public void removeAll() {
    detachFromActivity();
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
    plugins.clear();
  }
}

// Stand-in for the Flutter embedding (the host engine, not served here): the activity that hosts
// the engine. It creates the engine in onCreate, attaches the plugins to itself, calls
// configureFlutterEngine (which registers the generated plugins), forwards permission results to
// the plugins and calls cleanUpFlutterEngine when it is destroyed. It is a LifecycleOwner.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity implements LifecycleOwner {
  private FlutterEngine flutterEngine;
  private final ActivityLifecycle lifecycle = new ActivityLifecycle();

  /** The state the activity is in; nothing here observes it, so observers are not called. */
  private static final class ActivityLifecycle extends Lifecycle {
    private State state = State.INITIALIZED;

    @Override
    public void addObserver(LifecycleObserver observer) {}

    @Override
    public void removeObserver(LifecycleObserver observer) {}

    @Override
    public State getCurrentState() {
      return state;
    }
  }

  @Override
  public Lifecycle getLifecycle() {
    return lifecycle;
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
    lifecycle.state = Lifecycle.State.CREATED;
  }

  @Override
  protected void onStart() {
    super.onStart();
    lifecycle.state = Lifecycle.State.STARTED;
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycle.state = Lifecycle.State.RESUMED;
  }

  @Override
  protected void onPause() {
    lifecycle.state = Lifecycle.State.STARTED;
    super.onPause();
  }

  @Override
  protected void onStop() {
    lifecycle.state = Lifecycle.State.CREATED;
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(flutterEngine);
    flutterEngine.destroy();
    lifecycle.state = Lifecycle.State.DESTROYED;
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    flutterEngine.getPlugins().onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /** Registers the app's generated plugins, as the engine does. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ReflectiveOperationException e) {
      Log.w("FlutterActivity", "No GeneratedPluginRegistrant: " + e);
    }
  }

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}
}

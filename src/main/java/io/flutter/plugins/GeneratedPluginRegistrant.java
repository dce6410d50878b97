/*
 * Adds one new instance each of four plugins to a FlutterEngine's plugin list, in the order shown,
 * so each call to registerWith creates fresh instances.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's own plugins with the engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new app.metronome.AudioPlayer());
    flutterEngine.getPlugins().add(new app.midi.MidiInputPlugin());
    flutterEngine.getPlugins().add(new synth.PartialSynthPlugin());
    flutterEngine.getPlugins().add(new app.media.TakeVideoPlugin());
  }
}

// Sets up the Android host (Robolectric) as the device the app runs on: it has MIDI and Bluetooth
// LE, with Bluetooth on, and MidiManager as its MIDI service. The start and the tests call it
// before the app launches.
package org.robolectric.standin;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

public final class StandInHost {
  private StandInHost() {}

  public static void setUp(Context context) {
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    ShadowBluetoothAdapter adapter = Shadow.extract(bluetooth.getAdapter());
    adapter.setEnabled(true);
    shadowOf((android.app.Application) context.getApplicationContext())
        .setSystemService(Context.MIDI_SERVICE, new MidiManager(null));
  }
}

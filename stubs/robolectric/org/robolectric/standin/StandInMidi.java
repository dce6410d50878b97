// Stand-in for the Android host's MIDI service and a MIDI device (Robolectric has neither): one
// attached USB keyboard, "Stand-in Keys", whose output port delivers the bytes handed to send(),
// and Bluetooth MIDI devices opened by their BluetoothDevice. Devices open at once on the given
// handler.
package org.robolectric.standin;

import android.bluetooth.BluetoothDevice;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class StandInMidi {
  private StandInMidi() {}

  static final MidiDeviceInfo KEYS = info(MidiDeviceInfo.TYPE_USB, 1, "Stand-in Keys", null);
  private static final List<MidiOutputPort> openPorts = new ArrayList<>();

  static MidiDeviceInfo info(int type, int id, String name, BluetoothDevice bluetooth) {
    Bundle properties = new Bundle();
    properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
    if (bluetooth != null) properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetooth);
    return new MidiDeviceInfo(type, id, 0, 1, new String[0], new String[] {"out"}, properties, false, 0);
  }

  /** Sends MIDI bytes out of every open output port of the stand-in devices, as the device plays. */
  public static void send(byte[] message) throws IOException {
    List<MidiOutputPort> ports;
    synchronized (openPorts) {
      ports = new ArrayList<>(openPorts);
    }
    for (MidiOutputPort port : ports) {
      StandInOutputPort shadow = Shadow.extract(port);
      for (MidiReceiver receiver : shadow.receivers()) receiver.send(message, 0, message.length, System.nanoTime());
    }
  }

  @Implements(MidiManager.class)
  public static class StandInMidiManager {
    private final List<MidiManager.DeviceCallback> callbacks = new ArrayList<>();

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
      return new MidiDeviceInfo[] {KEYS};
    }

    /**
     * The handler is kept nowhere and no registered callback is ever invoked, unlike Android,
     * which reports devices being added, removed or changing status.
     */
    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
      callbacks.add(callback);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
      callbacks.remove(callback);
    }

    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
      MidiDevice device = info.equals(KEYS) ? device(info) : null;
      handler.post(() -> listener.onDeviceOpened(device));
    }

    @Implementation
    protected void openBluetoothDevice(BluetoothDevice bluetooth, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
      MidiDevice device = device(info(MidiDeviceInfo.TYPE_BLUETOOTH, 2, bluetooth.getAddress(), bluetooth));
      handler.post(() -> listener.onDeviceOpened(device));
    }

    private static MidiDevice device(MidiDeviceInfo info) {
      return Shadow.newInstance(MidiDevice.class,
          new Class<?>[] {MidiDeviceInfo.class, IMidiDeviceServer.class, IMidiManager.class, IBinder.class, IBinder.class},
          new Object[] {info, null, null, null, null});
    }
  }

  @Implements(MidiDevice.class)
  public static class StandInMidiDevice {
    private MidiDeviceInfo info;
    private final List<MidiOutputPort> ports = new ArrayList<>();

    @Implementation
    protected void __constructor__(MidiDeviceInfo info, IMidiDeviceServer server, IMidiManager manager,
        IBinder clientToken, IBinder deviceToken) {
      this.info = info;
    }

    @Implementation
    protected MidiDeviceInfo getInfo() {
      return info;
    }

    @Implementation
    protected MidiOutputPort openOutputPort(int portNumber) {
      if (portNumber != 0) return null;
      MidiOutputPort port = Shadow.newInstance(MidiOutputPort.class,
          new Class<?>[] {IMidiDeviceServer.class, IBinder.class, FileDescriptor.class, int.class},
          new Object[] {null, null, null, portNumber});
      ports.add(port);
      synchronized (openPorts) {
        openPorts.add(port);
      }
      return port;
    }

    @Implementation
    protected void close() throws IOException {
      for (MidiOutputPort port : new ArrayList<>(ports)) port.close();
      ports.clear();
    }
  }

  @Implements(MidiOutputPort.class)
  public static class StandInOutputPort {
    private final List<MidiReceiver> receivers = new ArrayList<>();

    /**
     * The server, token and descriptor are ignored, so no bytes arrive from a device connection as
     * on Android; only StandInMidi.send feeds the connected receivers.
     */
    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {}

    synchronized List<MidiReceiver> receivers() {
      return new ArrayList<>(receivers);
    }

    @Implementation
    protected synchronized void onConnect(MidiReceiver receiver) {
      receivers.add(receiver);
    }

    @Implementation
    protected synchronized void onDisconnect(MidiReceiver receiver) {
      receivers.remove(receiver);
    }

    @Implementation
    protected void close() {
      synchronized (this) {
        receivers.clear();
      }
      synchronized (openPorts) {
        openPorts.removeIf(port -> Shadow.extract(port) == this);
      }
    }
  }
}

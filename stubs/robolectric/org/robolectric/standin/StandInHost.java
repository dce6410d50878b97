// Sets up the Android host (Robolectric) as the device the app runs on: it has MIDI and Bluetooth
// LE, with Bluetooth on, MidiManager as its MIDI service, a media store, a built-in microphone that
// hears a quiet tone, this machine's memory and storage, and audio codecs (Robolectric's, which copy
// their input, so an "AAC" track holds 16-bit PCM) with buffers large enough for the app's samples.
// The start and the tests call it before the app launches.
package org.robolectric.standin;

import android.app.ActivityManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioSystem;
import android.media.MediaFormat;
import android.media.midi.MidiManager;
import android.provider.MediaStore;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class StandInHost {
  private static final int BUFFER_BYTES = 64 * 1024;

  private StandInHost() {}

  private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int rate;
    private final long startNanos = System.nanoTime();
    private long frames;

    Microphone(int rate) {
      this.rate = rate;
    }

    @Override
    public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
      long due = startNanos + (frames + sizeInFloats) * 1_000_000_000L / rate;
      long wait = due - System.nanoTime();
      if (isBlocking && wait > 0) {
        try {
          Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      for (int i = 0; i < sizeInFloats; i++) {
        audioData[offsetInFloats + i] = (float) (0.1 * Math.sin(2 * Math.PI * 440 * (frames + i) / rate));
      }
      frames += sizeInFloats;
      return sizeInFloats;
    }
  }

  public static void setUp(Context context) {
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    ShadowBluetoothAdapter adapter = Shadow.extract(bluetooth.getAdapter());
    adapter.setEnabled(true);
    shadowOf((android.app.Application) context.getApplicationContext())
        .setSystemService(Context.MIDI_SERVICE, new MidiManager(null));
    Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES, (in, out) -> out.put(in));
    for (String mime : new String[] {MediaFormat.MIMETYPE_AUDIO_RAW, MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_FLAC}) {
      ShadowMediaCodec.addDecoder(mime, copy);
    }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
    // The device's memory and storage are this machine's.
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.totalMem = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
    shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    File data = context.getFilesDir().getParentFile();
    int blocks = (int) Math.min(Integer.MAX_VALUE, data.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
    int available = (int) Math.min(Integer.MAX_VALUE, data.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
    ShadowStatFs.registerStats(data, blocks, available, available);
    // A built-in microphone that hears a quiet 440 Hz tone, in real time.
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().build();
    // The builder maps output types only: the port is made an input, the built-in microphone.
    Object port = ReflectionHelpers.getField(mic, "mPort");
    ReflectionHelpers.setField(port, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC);
    ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
    shadowOf(audio).setInputDevices(Collections.singletonList(mic));
    Map<AudioRecord, Microphone> microphones = Collections.synchronizedMap(new WeakHashMap<>());
    ShadowAudioRecord.setSourceProvider(
        record -> microphones.computeIfAbsent(record, r -> new Microphone(r.getSampleRate())));
  }
}

// Part of the Android host's stand-in for reading media files (Robolectric cannot read real ones):
// reads a PCM WAV file as one audio/raw track, and the plain container that StandInMediaMuxer
// writes, as tracks of samples with their times and flags.
package org.robolectric.standin;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MediaFile {
  static final byte[] MAGIC = "STANDIN-MEDIA1\n".getBytes(StandardCharsets.US_ASCII);
  /** Frames a WAV sample holds. */
  static final int WAV_SAMPLE_FRAMES = 1024;

  static final class Sample {
    final int track;
    final int offset;
    final int size;
    final long timeUs;
    final int flags;

    Sample(int track, int offset, int size, long timeUs, int flags) {
      this.track = track;
      this.offset = offset;
      this.size = size;
      this.timeUs = timeUs;
      this.flags = flags;
    }
  }

  final byte[] data;
  final List<MediaFormat> formats = new ArrayList<>();
  /** All samples in file order. */
  final List<Sample> samples = new ArrayList<>();

  private MediaFile(byte[] data) {
    this.data = data;
  }

  static MediaFile read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    in.transferTo(bytes);
    MediaFile file = new MediaFile(bytes.toByteArray());
    if (file.startsWith(MAGIC)) file.readContainer();
    else if (file.startsWith("RIFF".getBytes(StandardCharsets.US_ASCII))) file.readWav();
    else throw new IOException("Not a media file this host can read.");
    return file;
  }

  private boolean startsWith(byte[] prefix) {
    if (data.length < prefix.length) return false;
    for (int i = 0; i < prefix.length; i++) if (data[i] != prefix[i]) return false;
    return true;
  }

  /** The track's length, which its format holds. */
  long durationUs(int track) {
    return formats.get(track).getLong(MediaFormat.KEY_DURATION);
  }

  /** A written track's length: its last sample's time plus the span between its last two samples. */
  private long samplesDurationUs(int track) {
    long last = -1;
    long span = 0;
    for (Sample sample : samples) {
      if (sample.track != track) continue;
      if (last >= 0 && sample.timeUs > last) span = sample.timeUs - last;
      last = Math.max(last, sample.timeUs);
    }
    return last < 0 ? 0 : last + span;
  }

  private void readWav() throws IOException {
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    buffer.position(12);
    int channels = 0;
    int rate = 0;
    int bits = 0;
    int codec = 0;
    while (buffer.remaining() >= 8) {
      byte[] id = new byte[4];
      buffer.get(id);
      int size = buffer.getInt();
      String name = new String(id, StandardCharsets.US_ASCII);
      int start = buffer.position();
      if (name.equals("fmt ")) {
        codec = buffer.getShort() & 0xffff;
        channels = buffer.getShort();
        rate = buffer.getInt();
        buffer.getInt();
        buffer.getShort();
        bits = buffer.getShort();
      } else if (name.equals("data")) {
        if (channels <= 0 || rate <= 0) throw new IOException("WAV data before its format.");
        int encoding = encoding(codec, bits);
        int frameBytes = channels * bits / 8;
        int end = Math.min(data.length, start + size);
        int frames = (end - start) / frameBytes;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, encoding);
        format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / rate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, WAV_SAMPLE_FRAMES * frameBytes);
        formats.add(format);
        for (int frame = 0; frame < frames; frame += WAV_SAMPLE_FRAMES) {
          int count = Math.min(WAV_SAMPLE_FRAMES, frames - frame);
          samples.add(new Sample(0, start + frame * frameBytes, count * frameBytes,
              frame * 1_000_000L / rate, MediaExtractor.SAMPLE_FLAG_SYNC));
        }
        return;
      }
      buffer.position(start + size + (size & 1));
    }
    throw new IOException("WAV file without data.");
  }

  private static int encoding(int codec, int bits) throws IOException {
    if (codec == 3 && bits == 32) return AudioFormat.ENCODING_PCM_FLOAT;
    if (codec != 1 && codec != 0xfffe) throw new IOException("Not a PCM WAV file.");
    switch (bits) {
      case 8: return AudioFormat.ENCODING_PCM_8BIT;
      case 16: return AudioFormat.ENCODING_PCM_16BIT;
      case 24: return AudioFormat.ENCODING_PCM_24BIT_PACKED;
      case 32: return AudioFormat.ENCODING_PCM_32BIT;
      default: throw new IOException("Unsupported WAV sample size " + bits + ".");
    }
  }

  /** Container: magic, track count, each track's format entries, then samples to the end. */
  private void readContainer() throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
    in.skipNBytes(MAGIC.length);
    int tracks = in.readInt();
    for (int t = 0; t < tracks; t++) {
      MediaFormat format = new MediaFormat();
      int entries = in.readInt();
      for (int e = 0; e < entries; e++) {
        String key = in.readUTF();
        int type = in.readByte();
        switch (type) {
          case MediaFormat.TYPE_INTEGER: format.setInteger(key, in.readInt()); break;
          case MediaFormat.TYPE_LONG: format.setLong(key, in.readLong()); break;
          case MediaFormat.TYPE_FLOAT: format.setFloat(key, in.readFloat()); break;
          case MediaFormat.TYPE_STRING: format.setString(key, in.readUTF()); break;
          default:
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            format.setByteBuffer(key, ByteBuffer.wrap(value));
        }
      }
      formats.add(format);
    }
    int offset = data.length - in.available();
    while (in.available() > 0) {
      int track = in.readInt();
      long time = in.readLong();
      int flags = in.readInt();
      int size = in.readInt();
      samples.add(new Sample(track, offset + 20, size, time, flags));
      in.skipNBytes(size);
      offset += 20 + size;
    }
    for (int t = 0; t < formats.size(); t++) formats.get(t).setLong(MediaFormat.KEY_DURATION, samplesDurationUs(t));
  }

  static void writeFormat(DataOutputStream out, MediaFormat format) throws IOException {
    List<String> keys = new ArrayList<>(format.getKeys());
    keys.removeIf(key -> format.getValueTypeForKey(key) == MediaFormat.TYPE_NULL);
    out.writeInt(keys.size());
    for (String key : keys) {
      int type = format.getValueTypeForKey(key);
      out.writeUTF(key);
      out.writeByte(type);
      switch (type) {
        case MediaFormat.TYPE_INTEGER: out.writeInt(format.getInteger(key)); break;
        case MediaFormat.TYPE_LONG: out.writeLong(format.getLong(key)); break;
        case MediaFormat.TYPE_FLOAT: out.writeFloat(format.getFloat(key)); break;
        case MediaFormat.TYPE_STRING: out.writeUTF(format.getString(key)); break;
        default:
          ByteBuffer value = format.getByteBuffer(key).duplicate();
          byte[] bytes = new byte[value.remaining()];
          value.get(bytes);
          out.writeInt(bytes.length);
          out.write(bytes);
      }
    }
  }
}

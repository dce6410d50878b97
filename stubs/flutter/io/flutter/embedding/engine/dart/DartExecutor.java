// Stand-in for the Flutter embedding (the host engine, not served here): the messenger that joins
// the app's channels to Dart. Dart's side is whatever listener is set with setDartSide; it sends
// with sendFromDart.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  /** What Dart does with a message the app sends it. */
  public interface DartSide {
    void onMessage(String channel, Object message, BinaryReply reply);
  }

  private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
  }

  @Override
  public void send(String channel, Object message, BinaryReply callback) {
    DartSide side = dartSide;
    if (side != null) side.onMessage(channel, message, callback);
    else if (callback != null) callback.reply(null);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Delivers a message from Dart; false when no handler is set for the channel. */
  public boolean sendFromDart(String channel, Object message, BinaryReply reply) {
    BinaryMessageHandler handler = handlers.get(channel);
    if (handler == null) return false;
    handler.onMessage(message, reply);
    return true;
  }
}

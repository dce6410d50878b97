// Stand-in for the Flutter embedding (the host engine, not served here): the messenger between the
// app's channels and Dart. Messages are passed as objects in-process instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Receives a message sent to one channel name. */
  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  /** Answers one message. */
  interface BinaryReply {
    void reply(Object reply);
  }

  /** Sends a message from the app to Dart. */
  void send(String channel, Object message, BinaryReply callback);

  /** Keeps one handler per channel name; null detaches it. */
  void setMessageHandler(String channel, BinaryMessageHandler handler);
}

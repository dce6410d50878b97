// Stand-in for the Flutter embedding (the host engine, not served here): a named event channel.
// Dart listens and cancels with the method calls "listen" and "cancel"; each event reaches Dart as
// ["success", event] or ["error", code, message, details], and null ends the stream.
package io.flutter.plugin.common;

import java.util.Arrays;

public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    EventSink sink = new EventSink() {
      @Override
      public void success(Object event) {
        messenger.send(name, Arrays.asList("success", event), null);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        messenger.send(name, Arrays.asList("error", errorCode, errorMessage, errorDetails), null);
      }

      @Override
      public void endOfStream() {
        messenger.send(name, null, null);
      }
    };
    messenger.setMessageHandler(name, (message, reply) -> {
      MethodCall call = (MethodCall) message;
      MethodChannel.Result result = MethodChannel.replyTo(reply);
      if ("listen".equals(call.method)) {
        handler.onListen(call.arguments, sink);
        result.success(null);
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
        result.success(null);
      } else {
        result.notImplemented();
      }
    });
  }
}

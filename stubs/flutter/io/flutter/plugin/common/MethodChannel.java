// Stand-in for the Flutter embedding (the host engine, not served here): a named method channel.
// Replies travel to Dart as a list: ["success", value] or ["error", code, message, details], and
// null for a method that is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    messenger.setMessageHandler(name, (message, reply) -> {
      try {
        handler.onMethodCall((MethodCall) message, replyTo(reply));
      } catch (RuntimeException e) {
        // As the engine does, an exception thrown by the handler answers an error.
        reply.reply(Arrays.asList("error", "error", e.getMessage(), null));
      }
    });
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
      if (reply == null) {
        callback.notImplemented();
        return;
      }
      List<?> envelope = (List<?>) reply;
      if ("success".equals(envelope.get(0))) callback.success(envelope.get(1));
      else callback.error((String) envelope.get(1), (String) envelope.get(2), envelope.get(3));
    });
  }

  static Result replyTo(BinaryMessenger.BinaryReply reply) {
    return new Result() {
      private boolean done;

      private void send(Object value) {
        if (done) throw new IllegalStateException("Reply already submitted");
        done = true;
        reply.reply(value);
      }

      @Override
      public void success(Object result) {
        send(Arrays.asList("success", result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        send(Arrays.asList("error", errorCode, errorMessage, errorDetails));
      }

      @Override
      public void notImplemented() {
        send(null);
      }
    };
  }
}

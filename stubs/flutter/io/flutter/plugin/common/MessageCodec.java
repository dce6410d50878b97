// Stand-in for the Flutter embedding (the host engine, not served here): a codec for messages.
// Messages stay objects in-process here, so it names the type alone.
package io.flutter.plugin.common;

public interface MessageCodec<T> {}

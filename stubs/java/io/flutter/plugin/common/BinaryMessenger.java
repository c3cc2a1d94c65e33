// Stand-in for the Flutter embedding (io.flutter, not available here; no Dart runs): the link between native code and Dart, carrying method calls per channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}

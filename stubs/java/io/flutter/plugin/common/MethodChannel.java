// Stand-in for the Flutter embedding (io.flutter, not available here; no Dart runs): a named channel of method calls between native code and Dart.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }
}

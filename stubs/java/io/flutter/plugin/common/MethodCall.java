// Stand-in for the Flutter embedding (io.flutter, not available here; no Dart runs): one method call: its name and arguments.
package io.flutter.plugin.common;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}

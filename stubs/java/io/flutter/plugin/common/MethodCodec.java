// Stand-in for the Flutter embedding (io.flutter, not available here; no Dart runs): how method calls are encoded (nothing is encoded here).
package io.flutter.plugin.common;

public interface MethodCodec {
}

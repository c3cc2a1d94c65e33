// Stand-in for the Flutter embedding (io.flutter, not available here; no Dart runs): the standard codec.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}

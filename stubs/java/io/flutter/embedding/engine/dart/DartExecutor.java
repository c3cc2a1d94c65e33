// Stand-in for the Flutter embedding (io.flutter, not available here; no Dart runs): the Dart side's messenger. It records what native code sends per channel, and
// dispatch() hands a call from "Dart" to the handler registered on a channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<String, MethodChannel.MethodCallHandler>();
    private final Map<String, List<MethodCall>> sent = new HashMap<String, List<MethodCall>>();

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (!sent.containsKey(channel)) {
            sent.put(channel, new ArrayList<MethodCall>());
        }
        sent.get(channel).add(call);
    }

    /** Calls sent to Dart on the channel, oldest first. */
    public List<MethodCall> getSent(String channel) {
        return sent.containsKey(channel) ? sent.get(channel) : new ArrayList<MethodCall>();
    }

    /** Hands a call to the channel's handler; false when none is registered. */
    public boolean dispatch(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }
}

/*
 * Keeps a single Flutter engine, started on the default Dart entrypoint, in the process-wide
 * engine cache under a fixed id, and builds intents that open MyFlutterActivity on that cached
 * engine, optionally naming a chat to show.
 */
package com.misalia.messefrankfurt.tools;

import android.content.Context;
import android.content.Intent;

import com.misalia.messefrankfurt.ui.activity.MyFlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterTools {
    private static final String ENGINE_ID = "messedd";
    private final boolean initialized;

    /**
     * Reuses the cached engine when present. Creation errors are only printed, so initialized is
     * read back from the cache and stays false when creation failed.
     */
    public FlutterTools(Context context) {
        FlutterEngineCache cache = FlutterEngineCache.getInstance();
        FlutterEngine engine = cache.get(ENGINE_ID);
        if (engine == null) {
            try {
                engine = new FlutterEngine(context);
                engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
                cache.put(ENGINE_ID, engine);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.initialized = cache.get(ENGINE_ID) != null;
    }

    public Intent createIntent(Context context, Integer chatId) {
        Intent intent = new Intent(context, MyFlutterActivity.class).putExtra(MyFlutterActivity.EXTRA_CACHED_ENGINE_ID, ENGINE_ID);
        if (chatId != null) {
            intent.putExtra(MyFlutterActivity.EXTRA_CHAT_ID, chatId);
        }
        return intent;
    }

    public boolean isInitialized() {
        return initialized;
    }
}

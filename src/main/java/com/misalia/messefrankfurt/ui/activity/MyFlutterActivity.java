/*
 * Hosts the Flutter chat screen and links it to the native app through one method channel.
 * configureFlutterEngine reads the chat id from the intent, builds the messenger configuration,
 * creates the channel, then pushes reset and showChat to Dart. Dart calls back to open links,
 * track pages and actions, report its current chat and fetch the configuration. Between onResume
 * and onPause the activity handles push notifications: connect notifications either sync the open
 * chat or switch chats. The chatId field is shared by the intent, the Dart callbacks and these
 * notification checks.
 */
package com.misalia.messefrankfurt.ui.activity;

import androidx.annotation.NonNull;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.MessengerConfig;
import com.misalia.messefrankfurt.model.TrackingPayload;
import com.misalia.messefrankfurt.net.RequestFactory;
import com.misalia.messefrankfurt.utils.WebUtils;
import com.webtrekk.webtrekksdk.TrackingParameter;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MyFlutterActivity extends FlutterActivity implements PushManager.AppNotificationHandler {
    private static final String CHANNEL_NAME = "messeff.misalia.com/connect";
    
    public final static String EXTRA_CHAT_ID = "chat_id";
    public final static String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";

    /**
     * Null until the intent extra, a setCurrentChatId call or showChat without a channel sets it;
     * notifications whose chat id matches it trigger a sync rather than a chat switch.
     */
    private Integer chatId;
    
    private MessengerConfig config;
    /**
     * While null, showChat only stores the id, and reset and onSyncNeeded send nothing.
     */
    private MethodChannel dataChannel;

    /**
     * The handler is cleared because a cached engine outlives the activity, so Dart calls would
     * otherwise keep reaching this instance.
     */
    @Override
    protected void onDestroy() {
        if (dataChannel != null) {
            dataChannel.setMethodCallHandler(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MesseFrankfurtApp.fromActivity(this).getPushManager().setAppNotificationHandler(this);
    }

    @Override
    protected void onPause() {
        MesseFrankfurtApp.fromActivity(this).getPushManager().removeAppNotificationHandler(this);
        super.onPause();
    }

    /**
     * Order matters: the config must exist before the channel so setup can answer, and the channel
     * must exist before reset and showChat, which send nothing without it. The getIntExtra default
     * keeps an existing id when the extra is not an int.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        
        if (getIntent().hasExtra(EXTRA_CHAT_ID)) {
            this.chatId = getIntent().getIntExtra(EXTRA_CHAT_ID, chatId != null ? chatId : 0);
        }
        
        this.config = createMessengerConfig();
        createDataChannel(flutterEngine);

        reset(this.config);
        showChat(chatId);
    }

    /**
     * Known methods are answered with success; unknown ones get error code 0.
     */
    private void createDataChannel(@NonNull FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        dataChannel = new MethodChannel(messenger, CHANNEL_NAME
                , StandardMethodCodec.INSTANCE);
        dataChannel.setMethodCallHandler((methodCall, result) -> {
            switch (methodCall.method) {
                case "openURL": {
                    // A missing key yields null from a Map but an empty string from a JSONObject.
                    String url = getString(methodCall.arguments, "url");
                    FairConfiguration config = MesseFrankfurtApp.fromActivity(this).getFairConfiguration();
                    WebUtils.openWebBrowser(this, url, config.getPrimaryColor(), config.getPrimaryForeColor());
                    result.success(null);
                    break;
                }
                case "trackPage":
                    trackPage(TrackingPayload.parse(methodCall.arguments));
                    result.success(null);
                    break;
                case "trackAction":
                    trackAction(TrackingPayload.parse(methodCall.arguments));
                    result.success(null);
                    break;
                // An unreadable argument sets chatId to null.
                case "setCurrentChatId":
                    this.chatId = getInt(methodCall.arguments, "chatId");
                    result.success(null);
                    break;
                // Null when createMessengerConfig could not build a configuration.
                case "setup":
                    result.success(this.config != null ? this.config.toJson() : null);
                    break;
                default:
                    result.error("0", "invalidMethod", null);
                    break;
            }
        });
    }

    private void reset(MessengerConfig config) {
        this.config = config;
        if (dataChannel != null && this.config != null) {
            dataChannel.invokeMethod("reset", this.config.toJson());
        }
    }

    /**
     * With a channel, a null id sends nothing and chatId is not updated; without one, the id is
     * kept.
     */
    private void showChat(Integer chatId) {
        if (dataChannel != null) {
            if (chatId != null) {
                final Map<String, Object> args = new HashMap<>();
                args.put("chatId", chatId);
                dataChannel.invokeMethod("showChat", args);
            }
        } else {
            this.chatId = chatId;
        }
    }

    private void onSyncNeeded() {
        if (dataChannel != null) {
            final Map<String, Object> args = new HashMap<>();
            dataChannel.invokeMethod("onSyncNeeded", args);
        }
    }

    private void trackAction(TrackingPayload data) {
        TrackingManager trackingManager = MesseFrankfurtApp.getTrackingManager(this);
        if (trackingManager != null && trackingManager.isEnabled()) {
            TrackingParameter param = new TrackingParameter();
            data.writeTo(param);
            trackingManager.track(param);
        }
    }

    /**
     * Unlike trackAction, payloads without a page name are skipped, since trackPage needs the page
     * name and group.
     */
    private void trackPage(TrackingPayload data) {
        TrackingManager trackingManager = MesseFrankfurtApp.getTrackingManager(this);
        if (trackingManager != null && trackingManager.isEnabled() && data.hasPageName()) {
            TrackingParameter param = new TrackingParameter();
            data.writeTo(param);
            trackingManager.trackPage(param, data.getPageNameAndGroup());
        }
    }

    /**
     * Returns null when the app, its settings manager or its fair configuration is missing. Year
     * is 0 without an exhibition, the credentials may be null, and the config URL pattern is
     * formatted with the language string.
     */
    private MessengerConfig createMessengerConfig() {
        final MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(this);
        final SettingsManager settingManager = app != null ? app.getSettingsManager() : null;
        final FairConfiguration config = app != null ? app.getFairConfiguration() : null;
        if (settingManager != null && config != null) {
            final DataModelManager dataModelManager = app.getDataModelManager();
            final Exhibition exhibition = dataModelManager != null ? dataModelManager.getExhibition() : null;
            int year = exhibition != null ? exhibition.getYear() : 0;
            String user_id = settingManager.getStringValue("myacount_account_id", null);
            String user_name = settingManager.getStringValue("myacount_user", null);
            String user_password = settingManager.getStringValue("myacount_pwd", null);
            String apiFairId = config.getApiFairId();
            String title = config.getTitle("connect");
            String apiKey = getString(R.string.localization_flutter);
            String language = getString(R.string.lang);
            String configUrl = String.format(RequestFactory.getConfigUrl(this), language);

            return new MessengerConfig(
                    title,
                    apiKey,
                    "release",
                    user_id,
                    config.getPrimaryColor(),
                    config.getPrimaryForeColor(),
                    config.getHighlightColor(),
                    user_name,
                    user_password,
                    year,
                    apiFairId,
                    configUrl
            );
        }
        return null;
    }

    /**
     * A Map value is cast, so a non-Integer value throws a ClassCastException, which is caught and
     * gives null; JSONObject.getInt throws on a missing key, which also gives null. Any other
     * argument type gives null.
     */
    private static Integer getInt(Object methodArguments, String name) {
        try {
            if (methodArguments instanceof Map) {
                Map map = (Map) methodArguments;
                return (Integer) map.get(name);
            } else if (methodArguments instanceof JSONObject) {
                JSONObject params = (JSONObject) methodArguments;
                return params.getInt(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads values the same way as getInt, but failures and other argument types give an empty
     * string; a missing Map key still gives null.
     */
    private static String getString(Object methodArguments, String name) {
        try {
            if (methodArguments instanceof Map) {
                Map map = (Map) methodArguments;
                return (String) map.get(name);
            } else if (methodArguments instanceof JSONObject) {
                JSONObject params = (JSONObject) methodArguments;
                return params.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // interface PushManager.AppNotificationHandler

    @Override
    public void didReceiveNotification(PushManager.AppNotification details) {
        // Ignores non-connect notifications. A notification for the current chat only triggers a
        // sync, and two null ids count as equal. Any other notification goes to showChat, which
        // leaves chatId unchanged while the channel exists.
        if (details.forConnect()) {
            Integer chatId = details.getChatId();
            if (Objects.equals(this.chatId, chatId)) {
                onSyncNeeded();
            } else {
                showChat(chatId);
            }
        }
    }

    /**
     * Suppresses connect notifications that are blocking or match the current chat and posts a
     * sync to the UI thread, where channel calls must run. All other notifications, including a
     * null details, are shown.
     */
    @Override
    public boolean shouldShowNotification(PushManager.AppNotification details) {
        if (details != null && details.forConnect() && (details.isBlockingMessage() || details.isSameId(chatId))) {
            runOnUiThread(this::onSyncNeeded);
            return false;
        }
        return true;
    }
}

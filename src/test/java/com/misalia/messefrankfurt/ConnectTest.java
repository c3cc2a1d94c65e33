/*
 * Drives one end-to-end scenario of the Connect messenger under Robolectric: a login on the
 * account screen sets the push user id, opened pushes decide whether the Flutter messenger starts,
 * and the messenger's method channel is checked in both directions. Outgoing calls are read from
 * the Dart executor's sent list, so later assertions index into that one shared list by position.
 * Incoming calls go through the call helper, which collects answers synchronously. The steps
 * depend on each other: the messenger exists only after a push opens it, and the closing part
 * relies on the chat id set earlier.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.net.push.NotificationExtender;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.MyFlutterActivity;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.webtrekk.webtrekksdk.Webtrekk;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push (OneSignal) and the Connect messenger (Flutter): login, an opened push, the channel, display rules, logout. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Channel name under which the messenger's outgoing calls are recorded and incoming calls are
     * dispatched.
     */
    private static final String CHANNEL = "messeff.misalia.com/connect";

    @Test
    public void connectPushOpensTheMessengerWhichAnswersItsChannel() throws Exception {
        // Launching the main screen first gives the app instance whose push manager and settings
        // later steps read.
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = main.getFairApp();
        // The external user id checked next is expected to be the account id that login stores.
        login(main);
        assertEquals("acc-1001", OneSignal.getExternalUserId());

        // a push without chat or type opens nothing; a connect push opens the messenger at its chat
        OneSignal.notificationOpened(opened("{}"));
        // A payload with no chat id or message type starts nothing, so the queue stays empty and
        // the next poll can only return the Connect intent.
        assertNull(shadowOf(main).getNextStartedActivity());
        OneSignal.notificationOpened(opened("{\"messageType\":\"NEW_MESSAGE\",\"chatId\":\"42\"}"));
        // The payload carries chatId as the string "42", but the intent carries it as an int
        // extra, 42.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(42, start.getIntExtra("chat_id", 0));
        // setup() runs create, start and resume, so the messenger has sent its opening calls
        // before they are read.
        ActivityController<MyFlutterActivity> controller = Robolectric.buildActivity(MyFlutterActivity.class, start).setup();
        MyFlutterActivity messenger = controller.get();
        DartExecutor dart = messenger.getFlutterEngine().getDartExecutor();
        List<MethodCall> sent = dart.getSent(CHANNEL);
        // The last two sent calls are expected to be reset and then showChat; indexing from the
        // end ignores any earlier traffic on the channel.
        MethodCall reset = sent.get(sent.size() - 2);
        assertEquals("reset", reset.method);
        // reset passes its configuration as a JSON string, so it is parsed before the route, the
        // account id, the login name and the fair id are checked.
        JSONObject config = new JSONObject((String) reset.arguments);
        assertEquals("connect", config.getString("route"));
        assertEquals("acc-1001", config.getString("accountId"));
        assertEquals("demo@example.com", config.getString("name"));
        assertEquals("musikmesse", config.getString("apiFairId"));
        assertEquals("showChat", sent.get(sent.size() - 1).method);
        // showChat gets the chat id as an Integer in a map, 42, not the string from the push.
        assertEquals(Collections.singletonMap("chatId", 42), sent.get(sent.size() - 1).arguments);

        // calls from the chat get the handler's answers
        assertEquals(reset.arguments, call(dart, "setup", null).get(0));
        // An unknown method is answered with an error, and the helper records code 0 and message
        // invalidMethod, hence this list text.
        assertEquals("[0, invalidMethod]", call(dart, "leave", null).toString());
        Uri page = Uri.parse("https://example.com/imprint");
        // A handler for the view intent is installed so openURL can start an activity, which is
        // then read back from the messenger.
        AppRunner.installHandler(new Intent(Intent.ACTION_VIEW, page));
        call(dart, "openURL", Collections.singletonMap("url", page.toString()));
        assertEquals(page, shadowOf(messenger).getNextStartedActivity().getData());
        // The page name parts connect and chat are joined under app, the language and the fair id
        // into app.en.musikmesse.connect.chat. Each parameter is keyed by its code plus index, so
        // cp and 3 give cp3.
        call(dart, "trackPage", "{\"pageNameAndGroup\":[\"connect\",\"chat\"],"
                + "\"parameters\":[{\"index\":3,\"value\":\"open\",\"code\":\"cp\"}]}");
        assertEquals("app.en.musikmesse.connect.chat", Webtrekk.getInstance().getCustomPageName());
        assertEquals("open", Webtrekk.getInstance().getLastTracked().get("cp3"));
        // The action name goes under ct, and the parameter under ck5 by the same code-plus-index
        // rule.
        call(dart, "trackAction", "{\"actionName\":\"chat_send\",\"parameters\":[{\"index\":5,\"value\":\"text\",\"code\":\"ck\"}]}");
        assertEquals("chat_send", Webtrekk.getInstance().getLastTracked().get("ct"));
        assertEquals("text", Webtrekk.getInstance().getLastTracked().get("ck5"));
        // setCurrentChatId succeeds with null, which the helper stores as a single null entry.
        // Chat 7 is now the open chat that the push rules below compare against.
        assertEquals(Collections.singletonList(null), call(dart, "setCurrentChatId", Collections.singletonMap("chatId", 7)));

        // pushes for the open chat and blocking ones are not shown but sync the chat; others show
        NotificationExtender extender = Robolectric.setupService(NotificationExtender.class);
        // The current size is kept so the calls caused by the pushes below can be found by offset.
        int before = sent.size();
        // false means the push is not displayed: chat 7 is the open chat and CHAT_BLOCKED is a
        // blocking type. Chat 8 is another chat, so its push shows.
        assertFalse(extender.process(new JSONObject("{\"messageType\":\"NEW_MESSAGE\",\"chatId\":\"7\"}")));
        assertFalse(extender.process(new JSONObject("{\"messageType\":\"CHAT_BLOCKED\",\"chatId\":\"9\"}")));
        assertTrue(extender.process(new JSONObject("{\"messageType\":\"NEW_MESSAGE\",\"chatId\":\"8\"}")));
        // The sync calls reach the channel asynchronously, so this waits until exactly two more
        // have been sent.
        AppRunner.waitFor(() -> sent.size() == before + 2, 2000);
        assertEquals("onSyncNeeded", sent.get(before).method);
        // an opened push for the open chat syncs it, one for another chat shows that chat
        OneSignal.notificationOpened(opened("{\"messageType\":\"NEW_MESSAGE\",\"chatId\":\"7\"}"));
        OneSignal.notificationOpened(opened("{\"messageType\":\"NEW_MESSAGE\",\"chatId\":\"8\"}"));
        // Offsets before + 2 and before + 3 count on each opened push adding exactly one call: a
        // sync for chat 7 and a showChat for chat 8.
        assertEquals("onSyncNeeded", sent.get(before + 2).method);
        assertEquals(Collections.singletonMap("chatId", 8), sent.get(before + 3).arguments);

        // the messenger closes; logout drops the push user id; an opened push waits for a screen, which offers the login for Connect
        controller.pause().stop().destroy();
        // After destroy the channel has no handler, so dispatch returns false. With no chat open,
        // a push for chat 7 is displayed again.
        assertFalse(dart.dispatch(CHANNEL, new MethodCall("setup", null), null));
        assertTrue(extender.process(new JSONObject("{\"chatId\":\"7\"}")));
        AppRunner.selectDrawerItem(main, R.id.drawer_myaccount);
        ((MyAccountFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.accountLogoutButton).performClick();
        assertNull(OneSignal.getExternalUserId());
        // With no messenger and no screen set as handler, the opened push is held. Setting the
        // main activity as handler afterwards delivers it, and it opens the account screen in its
        // Connect login mode.
        OneSignal.notificationOpened(opened("{\"chatId\":\"7\"}"));
        app.getPushManager().setAppNotificationHandler(main);
        assertTrue(((MyAccountFragment) AppRunner.shownFragment(main)).isBusinessConnect());
        // While logged out, the Connect tile leads to the same login mode.
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "connect");
        assertTrue(((MyAccountFragment) AppRunner.shownFragment(main)).isBusinessConnect());
    }

    /**
     * Logs in through the account screen's buttons in the order the screen needs: the start button
     * first, then the filled fields, then the login button.
     */
    private static void login(MainActivity main) throws InterruptedException {
        AppRunner.selectDrawerItem(main, R.id.drawer_myaccount);
        MyAccountFragment account = (MyAccountFragment) AppRunner.shownFragment(main);
        account.getView().findViewById(R.id.accountStartLoginButton).performClick();
        ((EditText) account.getView().findViewById(R.id.editAccountUser)).setText("demo@example.com");
        ((EditText) account.getView().findViewById(R.id.editAccountPassword)).setText("demo1234");
        account.getView().findViewById(R.id.accountLoginButton).performClick();
        // the account id is stored right after the logged-in flag, and the messenger needs both
        AppRunner.waitFor(() -> "acc-1001".equals(main.getFairApp().getSettingsManager().getStringValue("myacount_account_id", null)), 30000);
    }

    /**
     * Builds an opened-push result whose only content is the given JSON as additional data. A
     * malformed string throws JSONException.
     */
    private static OSNotificationOpenResult opened(String additionalData) throws Exception {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = new JSONObject(additionalData);
        return result;
    }

    /** Hands a call from the chat to the channel; gives the success value, or the error code and message. */
    private static List<Object> call(DartExecutor dart, String method, Object arguments) {
        // The callbacks append to this list, so a success gives one element and an error gives
        // two, code then message; notImplemented leaves it empty. The list is read right after
        // dispatch, so only answers given during dispatch are seen.
        List<Object> answer = new ArrayList<>();
        // A false return from dispatch means no handler is registered on the channel, which fails
        // the test here.
        assertTrue(dart.dispatch(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer.add(result);
            }

            public void error(String code, String message, Object details) {
                answer.add(code);
                answer.add(message);
            }

            public void notImplemented() {
            }
        }));
        return answer;
    }
}

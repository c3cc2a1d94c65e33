package com.misalia.messefrankfurt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.misalia.fairserver.FairServer;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.util.ReflectionHelpers;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Test helper: runs the app as Android would against the local fair server on the port that
 * R.string.config_url_prod names: the launcher intent starts its activity, whose started
 * activities are followed until the wanted one runs.
 */
public final class AppRunner {

    public static final int PORT = 8765;
    private static FairServer server;

    private AppRunner() {
    }

    /** Starts the fair server once per JVM (a server of another test sandbox may hold the port). */
    public static void startServer() throws Exception {
        if (server == null) {
            try {
                server = FairServer.start(PORT);
            } catch (BindException alreadyRunning) {
                // served by the instance another sandbox started
            }
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Starts the launcher activity and follows the activities it starts until {@code target} runs. */
    public static <T extends Activity> T launch(Class<T> target) throws Exception {
        startServer();
        // each test is a new app process: FileProvider forgets the last test's data folders
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(intent);
        while (!target.isInstance(activity)) {
            final Activity current = activity;
            Intent next = waitFor(() -> shadowOf(current).getNextStartedActivity(), 60000);
            activity = start(next);
        }
        return target.cast(activity);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps a drawer entry, as the user does after opening the drawer. */
    public static void selectDrawerItem(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment the screen shows. */
    public static Object shownFragment(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The texts of the shown TextViews under {@code view}, in layout order: what the screen shows. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** Runs the main looper until {@code condition} gives a value, as the app's threads finish their work. */
    public static <T> T waitFor(Supplier<T> condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts what {@code from} starts next, and so on (as the system does), until a new {@code target} runs. */
    public static <T extends Activity> T follow(Activity from, Class<T> target) throws Exception {
        Activity activity = from;
        do {
            final Activity current = activity;
            activity = start(waitFor(() -> shadowOf(current).getNextStartedActivity(), 60000));
        } while (!target.isInstance(activity));
        return target.cast(activity);
    }

    /** The dashboard tile with {@code key}, as the dashboard shows it. */
    public static com.misalia.messefrankfurt.model.DashboardItem dashboardItem(MainActivity main, String key) {
        com.misalia.messefrankfurt.model.DashboardItem item = main.getFairConfiguration().findEnabledDashboardItem(key);
        if (item == null) {
            throw new AssertionError("no tile " + key);
        }
        return item;
    }

    /** Installs an app that handles {@code intent}, as the system would resolve it. */
    public static void installHandler(Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Taps the dashboard tile with {@code key}, as the tile adapter's click does. */
    public static void openTile(MainActivity main, String key) {
        main.onDashboardItemClick(dashboardItem(main, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a phone screen and taps the first row that shows {@code text}. */
    public static void clickRow(ViewGroup list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + shownTexts(list));
    }

    /** A finger tap at (x, y) of {@code view}, confirmed as a single tap once the double-tap time is over. */
    public static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Installs a browser app that takes http links, as a device has one. */
    public static void installBrowser() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, filter);
    }

    /** The shown child of {@code list} (a RecyclerView or other group) that shows {@code text}, scrolled to. */
    public static View row(View list, String text) throws InterruptedException {
        ViewGroup group = (ViewGroup) list;
        try {
            return waitFor(() -> {
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (shownTexts(group.getChildAt(i)).contains(text)) {
                        return group.getChildAt(i);
                    }
                }
                group.scrollBy(0, group.getHeight() / 3); // a list scrolls on while the row is looked for
                return null;
            }, 5000);
        } catch (AssertionError e) {
            throw new AssertionError("no row " + text + " in " + shownTexts(list));
        }
    }

    /** Taps the shown text {@code text} under {@code root}: the nearest view holding it that takes clicks gets the click. */
    public static void tapText(View root, String text) throws InterruptedException {
        View v;
        try {
            v = waitFor(() -> findText(root, text), 5000);
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + shownTexts(root));
        }
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the sort dialog through {@code sortBorder} and picks the order named {@code text}. */
    public static void sortBy(View sortBorder, String text) {
        sortBorder.performClick();
        clickRow((ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.sort_radio_layout).getParent(), text);
    }

    /** The user leaves the app and comes back to it: the activity pauses and resumes. */
    public static void leaveAndReturn(Activity main) {
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(String.class, "return"));
    }
}

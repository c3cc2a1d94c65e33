/*
 * Tests the life cycle of the fair data: the configuration stored at start and reused without
 * network, choosing among several configurations, and the errors for none matching or a deprecated
 * app. It also covers an update by pull-to-refresh and a reset from the settings. Tests that need
 * edited data call serveCopy, which replaces the shared server with one serving a temporary copy,
 * and the @After method stops it. write gives each edited file a later modification time, and
 * dialogAfter waits for a newly shown dialog by comparing it against the previous latest one.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalia.fairserver.FairServer;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsAboutFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;
import com.misalia.messefrankfurt.utils.FileUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Fair data: start, choice of configuration and its errors, no network, updates, reset. */
@RunWith(RobolectricTestRunner.class)
public class FairDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FairServer own;
    private Path data;
    /**
     * Modification time given to the last written file, kept increasing from write to write.
     */
    private long stamp;

    @After
    public void stopOwnServer() {
        if (own != null) {
            own.stop();
        }
    }

    /** Serves a copy of the sample data on the app's port instead of the shared server. */
    private void serveCopy() throws Exception {
        Path src = new File("stubs/fair-server/data").toPath();
        data = tmp.getRoot().toPath().resolve("data");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(src.relativize(p).toString()));
            }
        }
        AppRunner.stopServer();
        // Started on the port the app already uses, so the app reaches the copy without any other
        // change.
        own = FairServer.start(AppRunner.PORT, data);
    }

    private JsonElement read(String name) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    /** Writes a data file so that the server's lastImport moves on. */
    private void write(String name, JsonElement json) throws Exception {
        Files.write(data.resolve(name), json.toString().getBytes(StandardCharsets.UTF_8));
        // Each write is stamped at least ten seconds past both now and the previous stamp. Two
        // writes in the same millisecond get now+10000 and now+20000, so every change reads as
        // newer.
        stamp = Math.max(stamp, System.currentTimeMillis()) + 10000;
        data.resolve(name).toFile().setLastModified(stamp);
    }

    private static SplashActivity splash() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The package's launch intent is used and setup drives the activity through create, start
        // and resume, as a launch from the home screen does.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static Dialog dialogAfter(Object previous) throws InterruptedException {
        // The latest dialog is compared by identity with the one seen before the action, so a
        // dialog left from earlier is not taken for the new one.
        return AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null, 30000);
    }

    /** Presses a dialog button; the dialog hands the click to the main looper. */
    private static void press(Dialog dialog, int which) {
        // Handles both the AndroidX and the framework AlertDialog, since either kind may be shown.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        // Reads the text of the standard message view of an alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startStoresTheConfigurationWhichAStartWithoutNetworkUses() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        String id = app.getFairConfiguration().getId();
        // A started app has the configuration file in its data directory and the settings entry
        // naming its id.
        assertTrue(new File(FileUtils.getDataDir(app), DataSyncManager.FILENAME_CONFIG).exists());
        assertTrue(app.getSettingsManager().getStringValue("current_config").contains(id));
        // The database file is named from the configuration id and the language string, for
        // example id_en.sqlite when lang is "en".
        assertTrue(app.getDatabasePath(id + "_" + app.getString(R.string.lang) + ".sqlite").exists());

        // With the server gone, the splash must reach the main screen from the stored
        // configuration and the database alone.
        AppRunner.stopServer();
        MainActivity offline = AppRunner.follow(splash(), MainActivity.class);
        assertEquals(id, app.getFairConfiguration().getId());
        assertTrue(app.getDataModelManager().getExhibitors().size() > 1);
        assertFalse(offline.isFinishing());
    }

    @Test
    public void severalConfigurationsArePickedNoneMatchingOrDeprecatedEndInTheirError() throws Exception {
        serveCopy();
        JsonObject first = read("config.json").getAsJsonObject();
        JsonObject second = first.deepCopy();
        second.addProperty("id", "second-fair");
        second.addProperty("title", "Second fair (sample)");
        JsonArray fairs = new JsonArray();
        fairs.add(first);
        fairs.add(second);
        // Serving an array of two configurations makes the splash show a list to choose from.
        write("config.json", fairs);

        SplashActivity picker = splash();
        ListView list = picker.findViewById(R.id.listView);
        AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 30000);
        // Position 1 picks the second configuration, whose id is then checked on the app.
        list.performItemClick(null, 1, 1);
        MainActivity main = AppRunner.follow(picker, MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        assertEquals("second-fair", app.getFairConfiguration().getId());
        assertTrue(app.getDatabasePath("second-fair_" + app.getString(R.string.lang) + ".sqlite").exists());
        assertTrue(app.getDataModelManager().getExhibitors().size() > 1);

        // none for this app
        first.addProperty("application_fair_id", "another-app");
        write("config.json", first);
        Object before = ShadowDialog.getLatestDialog();
        splash();
        Dialog none = dialogAfter(before);
        assertEquals(app.getString(R.string.error_no_config), message(none));

        // a deprecated one: the store page opens and the app ends
        first.addProperty("application_fair_id", app.getString(R.string.application_fair_id));
        first.addProperty("deprecated", true);
        write("config.json", first);
        SplashActivity deprecated = splash();
        Dialog store = dialogAfter(none);
        assertEquals(app.getString(R.string.app_deprecated), message(store));
        // The neutral button opens the app's own store page and then finishes the splash.
        press(store, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(deprecated).getNextStartedActivity().getDataString());
        assertTrue(deprecated.isFinishing());
    }

    @Test
    public void pullToRefreshSaysSoAndImportsOnlyTheChanges() throws Exception {
        serveCopy();
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        DashboardFragment dashboard = (DashboardFragment) AppRunner.shownFragment(main);

        JsonArray exhibitors = read("entities/exhibitor.json").getAsJsonArray();
        // Removing the sixth exhibitor checks that deleted entities also disappear in the update.
        exhibitors.remove(5); // ex-1006
        JsonArray locations = exhibitors.get(0).getAsJsonObject().getAsJsonArray("locations"); // ex-1001 in hall 1
        JsonObject other = locations.get(0).getAsJsonObject().deepCopy();
        other.addProperty("hall", "1.1");
        locations.set(0, other);
        // ex-1001's first location moves to hall 1.1, and it also takes ex-1002's first location,
        // which gives it halls 1.1 and 1.
        locations.add(exhibitors.get(1).getAsJsonObject().getAsJsonArray("locations").get(0));
        write("entities/exhibitor.json", exhibitors);
        JsonArray beacons = read("entities/beacon.json").getAsJsonArray();
        beacons.remove(2); // be-3
        write("entities/beacon.json", beacons);

        SwipeRefreshLayout swipe = dashboard.getView().findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is a private field of SwipeRefreshLayout. Calling it directly
        // starts the refresh that a swipe gesture would start.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        Object before = ShadowDialog.getLatestDialog();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Dialog ask = dialogAfter(before);
        assertEquals(main.getString(R.string.new_content_available_restart_app), message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent restart = shadowOf(main).peekNextStartedActivity();
        // The restart intent carries KEEP_CONFIG, so the next start reuses the chosen
        // configuration.
        assertTrue(restart.getBooleanExtra(SplashActivity.KEY_KEEP_CONFIG, false));

        MainActivity again = AppRunner.follow(main, MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) again.getApplication();
        // The restarted app sees the removal, the moved hall and the two remaining beacons, which
        // shows only the changed files were reimported.
        assertFalse(app.getDataModelManager().getExhibitors().containsKey("ex-1006"));
        Exhibitor moved = app.getDataModelManager().getExhibitors().get("ex-1001");
        assertTrue(moved.getHalls().toString(), moved.getHalls().contains("1.1") && moved.getHalls().contains("1"));
        assertEquals("[be-1, be-2]", app.getDatabaseManager().selectAllBeacons().keySet().toString());
    }

    @Test
    public void resetFromSettingsWipesDataSettingsAndDatabase() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // The onboarding and login flags are set first, so clearing them can be seen after the
        // reset.
        for (String done : new String[]{"onboarding_new_features", "onboarding_importain_data", "onboarding_questions", "myacount_loggedin"}) {
            app.getSettingsManager().storeBooleanValue(done, true);
        }
        // Both paths are resolved before the reset, since afterwards the configuration they are
        // derived from is gone.
        File db = app.getDatabasePath(app.getFairConfiguration().getId() + "_" + app.getString(R.string.lang) + ".sqlite");
        File config = new File(FileUtils.getDataDir(app), DataSyncManager.FILENAME_CONFIG);

        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        ((SettingsFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.about_app).performClick();
        SettingsAboutFragment about = (SettingsAboutFragment) AppRunner.shownFragment(main);
        Object before = ShadowDialog.getLatestDialog();
        about.getView().findViewById(R.id.reset).performClick();
        press(dialogAfter(before), DialogInterface.BUTTON_POSITIVE);
        assertFalse(db.exists());
        assertFalse(config.exists());
        assertFalse(app.getSettingsManager().getBooleanValue("myacount_loggedin"));

        // After the reset the app starts fresh: onboarding is shown, and the database and stored
        // configuration are created again.
        MainActivity anew = AppRunner.follow(main, MainActivity.class);
        assertTrue(AppRunner.shownFragment(anew) instanceof TutorialOnboardingFragment);
        assertTrue(db.exists());
        assertTrue(app.getSettingsManager().getStringValue("current_config").contains(app.getFairConfiguration().getId()));
    }
}

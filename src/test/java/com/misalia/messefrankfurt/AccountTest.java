/*
 * Drives the app under Robolectric through AppRunner against the local fair server, and checks
 * account sync by reading SettingsManager values and FavoriteManager watchlist keys after UI taps.
 * The first test chains a local star, a refused login and an accepted login, a pull-to-refresh
 * delete, a photo export and the reorder screen, then logout, and each step depends on the state
 * the previous one left. The second test serves a private copy of the sample data so it can change
 * the account's password partway through. It checks that pausing and resuming the activity syncs
 * the watchlist and that a refused sync logs the user out.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.app.Activity;

import com.misalia.fairserver.FairServer;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistReorderFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loginSyncsTheWatchlistPullToRefreshSendsDeletesLogout() throws Exception {
        // Every later lookup goes through this activity and its application's managers, so the
        // whole test shares one app state.
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        FavoriteManager favorites = app.getFavoriteManager();
        SettingsManager settings = app.getSettingsManager();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        View list = ((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
        // Starring before login leaves a favourite that exists only locally; the key list checked
        // after login shows it was uploaded by the sync.
        AppRunner.row(list, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();

        // register and password-lost links open the configured pages in the browser
        AppRunner.installBrowser();
        // The browser installed just above handles http VIEW intents, so the register and
        // password-lost links resolve and show up as the next started activity.
        AppRunner.selectDrawerItem(main, R.id.drawer_myaccount);
        View account = ((MyAccountFragment) AppRunner.shownFragment(main)).getView();
        account.findViewById(R.id.accountRegisterButton).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/register.html"));
        account.findViewById(R.id.accountStartLoginButton).performClick();
        account.findViewById(R.id.linkPasswordLost).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/password.html"));

        // a wrong password: the server answers 403, an error shows, no login
        ((EditText) account.findViewById(R.id.editAccountUser)).setText("demo@example.com");
        ((EditText) account.findViewById(R.id.editAccountPassword)).setText("wrong");
        // The latest dialog is remembered so the wait below returns only a dialog opened after
        // this click, never one left from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        account.findViewById(R.id.accountLoginButton).performClick();
        // waitFor keeps idling the main looper until the lambda gives a non-null value, which
        // gives the login request's answer time to come back from its thread.
        Dialog error = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null, 10000);
        assertEquals(main.getString(R.string.watchlist_error_access_denied),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The refused login must leave the logged-in flag false; the key names are used exactly as
        // the settings store them.
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        error.dismiss();

        // login = sync: the local star goes up, the account's lists come down
        ((EditText) account.findViewById(R.id.editAccountPassword)).setText("demo1234");
        account.findViewById(R.id.accountLoginButton).performClick();
        // The account id the server returns for this user marks the end of login and sync; without
        // this wait the list checks below would race the sync.
        AppRunner.waitFor(() -> "acc-1001".equals(settings.getStringValue("myacount_account_id", null)), 10000);
        // Two exhibitor keys: the server's own entry plus the uploaded local star. The unstar
        // below shows rw-1002 is the KeyStage row, since removing that row leaves rw-1001.
        assertEquals(List.of("rw-1002", "rw-1001"), favorites.getWatchListKeys("Exhibitor"));
        assertEquals(List.of("ev-1:mm-demo"), favorites.getWatchListKeys("Event"));

        // the watchlist shows both; unstar one, pull to refresh sends the delete
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "watch_list");
        WatchListTabsFragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        View rows = tabs.getView().findViewById(R.id.exhibitorsList);
        // row scrolls and retries for up to 5 s and then throws, so this line alone asserts that
        // the synced exhibitor is listed.
        AppRunner.row(rows, "Tonewood Guitars GmbH");
        AppRunner.row(rows, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();
        pullDown(rows); // the A-Z list, with letter headers
        // The count dropping to 1 after the pull, with rw-1001 left, shows the KeyStage entry was
        // removed.
        AppRunner.waitFor(() -> favorites.getWatchList("Exhibitor").size() == 1, 10000);
        assertEquals(List.of("rw-1001"), favorites.getWatchListKeys("Exhibitor"));

        // a photo for the synced exhibitor (no local title): the export names it by the exhibitor
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A registered handler for the capture intent gives the app's photo action an activity to
        // resolve to; the camera permission is granted just above.
        AppRunner.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        AppRunner.row(rows, "Tonewood Guitars GmbH").performClick();
        ((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.photoLayout).performClick();
        // The capture was started for a result, and its EXTRA_OUTPUT uri is where a camera app
        // writes the picture.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        try (OutputStream out = main.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Four bytes become the picture content; only the name of the zip entry is checked,
            // not the image.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Delivering RESULT_OK to the same intent completes the capture round trip the app
        // started.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        // Back returns from the exhibitor detail to the watchlist tabs, whose send-to option
        // builds the export.
        main.onBackPressed();
        tabs.onOptionsItemSelected(new RoboMenuItem(R.id.options_sendto));
        Uri export = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(export))) {
            // Only the first entry is checked. Its path is the exhibitor label, then the
            // exhibitor's name as a folder, then that name with _01.jpg, so the name comes from
            // the exhibitor record.
            assertEquals(main.getString(R.string.label_exhibitor) + "/Tonewood Guitars GmbH/Tonewood Guitars GmbH_01.jpg", zip.getNextEntry().getName());
        }

        // the synced exhibitor (no local title) is on the reorder screen
        tabs.getView().findViewById(R.id.sort_border).performClick();
        // The sort dialog is the latest dialog; tapping the individual-sort text opens the reorder
        // fragment.
        AppRunner.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.sort_individuell));
        WatchlistReorderFragment reorder = (WatchlistReorderFragment) AppRunner.shownFragment(main);
        // shownTexts walks only visible TextViews, so the synced entry must actually be displayed.
        assertTrue(AppRunner.shownTexts(reorder.getView()).contains("Tonewood Guitars GmbH"));
        main.onBackPressed();

        // logout
        AppRunner.selectDrawerItem(main, R.id.drawer_myaccount);
        ((MyAccountFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.accountLogoutButton).performClick();
        // Logout must clear the logged-in flag and leave the stored password as an empty string.
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        assertEquals("", settings.getStringValue("myacount_pwd"));
    }

    @Test
    public void leavingAndReturningSyncsTheWatchlistAndAChangedPasswordLogsOut() throws Exception {
        // a copy of the sample data, so that the account can change on the server
        Path data = tmp.getRoot().toPath().resolve("data");
        // The path is relative to the working directory the tests run in.
        Path src = Paths.get("stubs/fair-server/data");
        // Files.walk lists each directory before its contents, so a folder exists before its files
        // are copied. The first path is src itself, which relativizes to an empty path, so copying
        // it creates the data folder.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(src.relativize(p).toString()));
            }
        }
        // AppRunner's shared server is stopped so that this one, serving the copy, can bind PORT,
        // where the app's configured URL points.
        AppRunner.stopServer();
        FairServer server = FairServer.start(AppRunner.PORT, data);
        // The finally block stops this server whatever fails; AppRunner's field stays null, so the
        // next launch starts a new shared server.
        try {
            MainActivity main = AppRunner.launch(MainActivity.class);
            MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
            FavoriteManager favorites = app.getFavoriteManager();
            SettingsManager settings = app.getSettingsManager();
            AppRunner.selectDrawerItem(main, R.id.drawer_myaccount);
            View account = ((MyAccountFragment) AppRunner.shownFragment(main)).getView();
            account.findViewById(R.id.accountStartLoginButton).performClick();
            ((EditText) account.findViewById(R.id.editAccountUser)).setText("demo@example.com");
            ((EditText) account.findViewById(R.id.editAccountPassword)).setText("demo1234");
            account.findViewById(R.id.accountLoginButton).performClick();
            AppRunner.waitFor(() -> "acc-1001".equals(settings.getStringValue("myacount_account_id", null)), 10000);

            // star one, unstar the synced one; leaving and returning sends both and takes the server's list
            AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
            AppRunner.openTile(main, "exhibitor");
            View list = ((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
            // KeyStage gets a new local star, and Tonewood, which came from the server at login,
            // is unstarred, so the return has one upload and one delete to send.
            AppRunner.row(list, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();
            AppRunner.row(list, "Tonewood Guitars GmbH").findViewById(R.id.favoriteStar).performClick();
            // Only a pause and a resume happen here, so this is what must start the sync.
            AppRunner.leaveAndReturn(main);
            // The second condition keeps the wait going while the one remaining entry is still
            // flagged as inserted, so the check passes only after that flag is cleared.
            AppRunner.waitFor(() -> favorites.getWatchList("Exhibitor").size() == 1
                    && !favorites.getWatchList("Exhibitor").get(0).isInserted(), 10000);
            // Only rw-1002 remains, the same key the first test saw for the uploaded star, since
            // the copy starts from the same sample data.
            assertEquals(List.of("rw-1002"), favorites.getWatchListKeys("Exhibitor"));

            // the password changes on the server: the next return gets a 403 and logs out
            Path accounts = data.resolve("accounts.json");
            // Every occurrence of the password in the copied accounts.json is replaced, with the
            // file read and written as UTF-8; the sample data itself stays unchanged.
            Files.write(accounts, new String(Files.readAllBytes(accounts), "UTF-8").replace("demo1234", "changed").getBytes("UTF-8"));
            server.stop();
            // Reassigning server makes the finally block stop this restarted instance rather than
            // the one already stopped.
            server = FairServer.start(AppRunner.PORT, data);
            AppRunner.leaveAndReturn(main);
            AppRunner.waitFor(() -> !settings.getBooleanValue("myacount_loggedin"), 10000);
        } finally {
            server.stop();
        }
    }

    /** A finger pulls {@code list} down from its top and lets go (the list's own touch listener takes it, as no row does). */
    private static void pullDown(View list) {
        // The cast requires the list view itself to be the touch listener; events go straight to
        // it, bypassing any dispatch to rows.
        View.OnTouchListener touch = (View.OnTouchListener) list;
        // Every event uses the same down time and event time, so the gesture takes no elapsed
        // time.
        long now = SystemClock.uptimeMillis();
        // The finger lands at y 10, then 12 moves from y 60 to 610 in 50 px steps follow: a 600 px
        // drag before the release at 610.
        touch.onTouch(list, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 610; y += 50) {
            touch.onTouch(list, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        touch.onTouch(list, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 610, 0));
    }
}

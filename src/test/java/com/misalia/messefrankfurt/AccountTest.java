package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistReorderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void loginSyncsTheWatchlistPullToRefreshSendsDeletesLogout() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        FavoriteManager favorites = app.getFavoriteManager();
        SettingsManager settings = app.getSettingsManager();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "exhibitor");
        View list = ((androidx.fragment.app.Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
        AppRunner.row(list, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();

        // register and password-lost links open the configured pages in the browser
        AppRunner.installBrowser();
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
        Dialog before = ShadowDialog.getLatestDialog();
        account.findViewById(R.id.accountLoginButton).performClick();
        Dialog error = AppRunner.waitFor(() -> ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null, 10000);
        assertEquals(main.getString(R.string.watchlist_error_access_denied),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        error.dismiss();

        // login = sync: the local star goes up, the account's lists come down
        ((EditText) account.findViewById(R.id.editAccountPassword)).setText("demo1234");
        account.findViewById(R.id.accountLoginButton).performClick();
        AppRunner.waitFor(() -> settings.getBooleanValue("myacount_loggedin"), 10000);
        assertEquals(List.of("rw-1002", "rw-1001"), favorites.getWatchListKeys("Exhibitor"));
        assertEquals(List.of("ev-1:mm-demo"), favorites.getWatchListKeys("Event"));

        // the watchlist shows both; unstar one, pull to refresh sends the delete
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "watch_list");
        WatchListTabsFragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        View rows = tabs.getView().findViewById(R.id.exhibitorsList);
        AppRunner.row(rows, "Tonewood Guitars GmbH");
        AppRunner.row(rows, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();
        tabs.startSync();
        AppRunner.waitFor(() -> favorites.getWatchList("Exhibitor").size() == 1, 10000);
        assertEquals(List.of("rw-1001"), favorites.getWatchListKeys("Exhibitor"));

        // the synced exhibitor (no local title) is on the reorder screen
        tabs.getView().findViewById(R.id.sort_border).performClick();
        AppRunner.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.sort_individuell));
        WatchlistReorderFragment reorder = (WatchlistReorderFragment) AppRunner.shownFragment(main);
        assertTrue(AppRunner.shownTexts(reorder.getView()).contains("Tonewood Guitars GmbH"));
        main.onBackPressed();

        // logout
        AppRunner.selectDrawerItem(main, R.id.drawer_myaccount);
        ((MyAccountFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.accountLogoutButton).performClick();
        assertFalse(settings.getBooleanValue("myacount_loggedin"));
        assertEquals("", settings.getStringValue("myacount_pwd"));
    }
}

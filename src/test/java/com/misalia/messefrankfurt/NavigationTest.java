/*
 * Robolectric tests of MainActivity's navigation. The first test walks a table of drawer items;
 * each row gives the menu id, the fragment class that item must show and, for document screens,
 * the asset file name in its arguments. It then checks that opening times starts a browser view
 * intent and leaves the dashboard in place. The second test checks that the toolbar icon and the
 * drawer lock follow the screen type, and that the toolbar icon and back both pop the stack. It
 * also checks that back at the dashboard first closes the drawer, then asks for a second press,
 * then finishes.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The advertisement test item must stay hidden in the drawer.
        assertFalse(menu.findItem(R.id.drawer_advertisement_test).isVisible());

        // Rows are {menu id, expected fragment class, expected asset_file_name or null}; terms and
        // privacy share WebViewFragment and differ only by their asset.
        Object[][] items = {
                {R.id.drawer_myaccount, MyAccountFragment.class, null},
                {R.id.drawer_services, ServicesFragment.class, null},
                {R.id.drawer_settings, SettingsFragment.class, null},
                {R.id.drawer_tracking, SettingsAppTrackingFragment.class, null},
                {R.id.drawer_imprint, ImprintFragment.class, main.getString(R.string.asset_imprint)},
                {R.id.drawer_terms_of_use, WebViewFragment.class, main.getString(R.string.asset_terms)},
                {R.id.drawer_privacy, WebViewFragment.class, main.getString(R.string.asset_privacy)},
                {R.id.drawer_dashboard, DashboardFragment.class, null}};
        // The dashboard row comes last, so the loop ends on the dashboard, which the opening-times
        // step expects to stay shown.
        for (Object[] item : items) {
            // Visibility is asserted before selecting, so a hidden item fails even if selecting
            // its id would still work.
            assertTrue(menu.findItem((Integer) item[0]).isVisible());
            AppRunner.selectDrawerItem(main, (Integer) item[0]);
            Fragment shown = (Fragment) AppRunner.shownFragment(main);
            assertEquals(item[1], shown.getClass());
            if (item[2] != null) {
                assertEquals(item[2], shown.getArguments().getString("asset_file_name"));
            }
        }

        // opening times: the configured link opens in the browser
        AppRunner.installBrowser();
        assertTrue(menu.findItem(R.id.drawer_openingtimes).isVisible());
        AppRunner.selectDrawerItem(main, R.id.drawer_openingtimes);
        // The started intent, not a shown fragment, carries the configured opening-times link.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(((MesseFrankfurtApp) main.getApplication()).getFairConfiguration().getOpeningTimes(),
                view.getDataString());
        // Opening the link starts another activity without replacing the shown fragment.
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
    }

    private static void assertToolbar(MainActivity main, int icon, int lockMode) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The navigation icon is compared by the drawable resource it was created from.
        assertEquals(icon, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Only the start-edge drawer's lock mode is checked.
        assertEquals(lockMode, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void toolbarFollowsTheScreenTypeAndBackPopsThenLeaves() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        // A top-level screen shows the menu icon, an unlocked drawer and the logo.
        assertToolbar(main, R.drawable.ic_navbar_menu, DrawerLayout.LOCK_MODE_UNLOCKED);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarLogo).getVisibility());

        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        main.onDashboardItemClick(app.getFairConfiguration().findEnabledDashboardItem("exhibitor"));
        AbstractBaseFragment list = (AbstractBaseFragment) AppRunner.shownFragment(main);
        // A list opened from a dashboard tile shows the dashboard icon, locks the drawer closed,
        // hides the logo and puts its own title in the toolbar.
        assertToolbar(main, R.drawable.ic_navbar_dashboard, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        assertEquals(View.GONE, main.findViewById(R.id.toolbarLogo).getVisibility());
        assertEquals(list.getTitle(main), AppRunner.shownTexts(main.findViewById(R.id.toolbarTitle)).get(0));

        list.getView().findViewById(R.id.filter_border).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof ExhibitorFilterFragment);
        // The filter screen shows a close icon, and the drawer stays locked.
        assertToolbar(main, R.drawable.ic_navbar_close, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // the toolbar icon goes back, as back does
        main.onToolbarNavigationClick();
        assertTrue(AppRunner.shownFragment(main) instanceof ExhibitorListFragment);
        main.onBackPressed();
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
        assertToolbar(main, R.drawable.ic_navbar_menu, DrawerLayout.LOCK_MODE_UNLOCKED);

        // back closes an open drawer first, then asks to press again, then leaves
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The first back only closes the drawer: no toast and no finishing.
        assertTrue(ShadowToast.shownToastCount() == 0 && !main.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertEquals(main.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        // Finishing is checked separately, since the toast alone does not show the activity
        // stayed.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

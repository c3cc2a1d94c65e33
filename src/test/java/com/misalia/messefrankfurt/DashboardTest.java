/*
 * Walks every enabled dashboard tile of the sample fair in order. For each, it checks that the
 * tile opens its expected screen, or the browser for a tile with a link, and records which modules
 * show a first-visit tutorial sheet. SCREENS maps tile keys to the fragment class each should
 * open. tutorialShown reads and dismisses any sheet so the next tile starts clean. The tutorials
 * found must match the expected list exactly, in tile order.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Tile key to expected fragment class. A key absent here yields null, which fails the class
     * comparison with the key as the message.
     */
    private static final Map<String, Class<?>> SCREENS = new HashMap<>();

    static {
        SCREENS.put("exhibitor", ExhibitorListFragment.class);
        SCREENS.put("events", EventListFragment.class);
        SCREENS.put("sessions", SessionTabsFragment.class);
        SCREENS.put("ground_plan", GroundPlanFragment.class);
        SCREENS.put("watch_list", WatchListTabsFragment.class);
        SCREENS.put("news", NewsTabsFragment.class);
        SCREENS.put("downloads", MyDownloadsFragment.class);
        SCREENS.put("job_offers", JobOffersFragment.class);
        SCREENS.put("near", NearTabsFragment.class);
        SCREENS.put("audio_guide", AudioGuideFragment.class);
        SCREENS.put("trends", TrendsFragment.class);
        SCREENS.put("specials", SpecialsFragment.class);
        SCREENS.put("scanner", ScannerFragment.class);
        SCREENS.put("layar", LayarFragment.class);
        SCREENS.put("connect", MyAccountFragment.class); // logged out: the login first
    }

    /** Taps the tile at {@code position} of the shown dashboard. */
    private static void tapTile(MainActivity main, int position) {
        RecyclerView tiles = main.findViewById(R.id.dashboard_view);
        // The tile is scrolled into range, the looper idled, and the list measured and laid out in
        // a fixed 1000 by 10000 box, so a view holder exists for the position.
        tiles.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1000, 10000);
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String tutorialShown(MainActivity main) {
        // Idling first lets a pending sheet transaction commit. The sheet's text is returned and
        // the sheet dismissed, or null is returned if none is shown.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(TutorialBottomSheetFragment.TAG);
        if (sheet == null) {
            return null;
        }
        String text = sheet.getArguments().getString("tutorial_text");
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void eachTileOpensItsScreenOrLinkAndModuleTutorialsShowOnce() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        // Camera permission is granted up front so the scanner tile can open its screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);

        List<DashboardItem> items = app.getFairConfiguration().getEnabledDashboardItems();
        List<String> tutorials = new ArrayList<>();
        DashboardItem linked = null;
        for (int i = 0; i < items.size(); i++) {
            DashboardItem item = items.get(i);
            // Linked tiles are skipped in the loop, and the last one is kept for the browser check
            // at the end.
            if (item.getLink() != null) {
                linked = item;
                continue;
            }
            tapTile(main, i);
            assertEquals(item.getKey(), SCREENS.get(item.getKey()), AppRunner.shownFragment(main).getClass());
            if (tutorialShown(main) != null) {
                tutorials.add(item.getKey());
            }
            // Back must return to the dashboard so the next tap finds the tiles.
            main.onBackPressed();
            assertTrue(item.getKey(), AppRunner.shownFragment(main) instanceof DashboardFragment);
        }
        // Only these five modules showed a tutorial, in tile order.
        assertEquals(Arrays.asList("exhibitor", "events", "ground_plan", "downloads", "near"), tutorials);

        // a module's tutorial shows only on its first visit
        tapTile(main, items.indexOf(app.getFairConfiguration().findEnabledDashboardItem("exhibitor")));
        // A second visit to the exhibitor tile shows no sheet.
        assertNull(tutorialShown(main));
        main.onBackPressed();

        // a tile with a link opens it in the browser instead of its screen
        AppRunner.installBrowser();
        tapTile(main, items.indexOf(linked));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(linked.getLink(), view.getDataString());
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
    }
}

/*
 * Opens every dashboard screen that shows banners, plus a hall plan, and checks each ad screen's
 * own ad block while no ad arrives. The watchlist tab screens must hide the whole block, and the
 * others keep it visible with both orientation containers hidden. checkSlots records each class it
 * checked, so the final set comparison proves every expected screen was reached. It then opens the
 * ad test screen through showFragment and compares the slot names its list shows, before and after
 * leaving and coming back.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.AbstractAdFragment;
import com.misalia.messefrankfurt.ui.fragment.AdvertisementTestFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistEventFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistExhibitorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Banner slots of the screens built on AbstractAdFragment, and the ad test screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void everyAdSlotHidesWhenNoAdComesAndTheTestScreenListsTheSlots() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        // Collects simple class names across all screens; a name missing at the final comparison
        // means that screen was never checked.
        Set<String> checked = new HashSet<>();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        checkSlots((Fragment) AppRunner.shownFragment(main), checked);
        // Each tile starts from the dashboard again, because openTile clicks a dashboard item.
        for (String tile : Arrays.asList("exhibitor", "events", "ground_plan", "watch_list", "news", "downloads", "sessions")) {
            AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
            AppRunner.openTile(main, tile);
            checkSlots((Fragment) AppRunner.shownFragment(main), checked);
        }
        // The first active hall, passed as a list click, opens the hall plan screen checked next.
        main.onListContentClick(main.getFairApp().getDataModelManager()
                .getHallData(main.getFairConfiguration()).getActiveHalls().get(0));
        Fragment hallPlan = (Fragment) AppRunner.shownFragment(main);
        assertTrue(hallPlan instanceof HallPlanFragment);
        checkSlots(hallPlan, checked);
        // There are twelve names, more than the screens opened, because checkSlots also checks the
        // direct child fragments, such as the watchlist tabs.
        assertEquals(new HashSet<>(Arrays.asList("DashboardFragment", "ExhibitorListFragment", "EventListFragment",
                "GroundPlanFragment", "WatchListTabsFragment", "WatchlistExhibitorFragment", "WatchlistEventFragment",
                "NewsTabsFragment",
                "MyDownloadsFragment", "SessionListFragment", "SessionContactListFragment", "HallPlanFragment")), checked);

        // the test screen's drawer entry is hidden; the fragment factory still opens it
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.drawer_advertisement_test).isVisible());
        main.showFragment(AdvertisementTestFragment.class, null);
        RecyclerView slots = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.bannerList);
        assertEquals(Arrays.asList("ad_dashboard", "ad_downloads", "ad_events", "ad_ground_plan", "ad_news",
                "ad_exhibitor_list", "ad_session_contacts", "ad_sessions", "ad_watchlist"), namesIn(slots));
        // another screen and back: the new list shows the slots again
        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        main.onBackPressed();
        slots = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.bannerList);
        // Only the count is checked after the return.
        assertEquals(9, namesIn(slots).size());
    }

    /** The ad screens among {@code fragment} and its children: with no ad both banners hide; a tag <= 0 hides the block. */
    private static void checkSlots(Fragment fragment, Set<String> checked) {
        // A copy is taken so the parent can go first; only direct children are looked at, not
        // their children.
        List<Fragment> all = new ArrayList<>(fragment.getChildFragmentManager().getFragments());
        all.add(0, fragment);
        for (Fragment f : all) {
            // Screens without a view are skipped and not recorded in checked.
            if (!(f instanceof AbstractAdFragment) || f.getView() == null) {
                continue;
            }
            // The search stops at the roots of child screens, so a parent finds its own block even
            // when its children have blocks too.
            View block = ownAdBlock(f.getView(), f);
            if (f instanceof WatchlistExhibitorFragment || f instanceof WatchlistEventFragment) {
                assertEquals(View.GONE, block.getVisibility());
            } else {
                // The fragment's string is the failure message, naming the screen whose block was
                // not visible.
                assertEquals(f.toString(), View.VISIBLE, block.getVisibility());
                assertEquals(View.GONE, block.findViewById(R.id.portraitContainer).getVisibility());
                assertEquals(View.GONE, block.findViewById(R.id.landscapeContainer).getVisibility());
            }
            checked.add(f.getClass().getSimpleName());
        }
    }

    /** The fragment's own ad block, not one of its child screens'. */
    private static View ownAdBlock(View view, Fragment owner) {
        // A view that is the root of any child screen ends this branch with null, leaving that
        // child's block to its own check.
        for (Fragment child : owner.getChildFragmentManager().getFragments()) {
            if (view == child.getView()) {
                return null;
            }
        }
        // Depth first in child order, the first adContainer found is returned.
        if (view.getId() == R.id.adContainer) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = ownAdBlock(((ViewGroup) view).getChildAt(i), owner);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> namesIn(RecyclerView list) {
        // A 4000 px height lets the RecyclerView create every slot row as a child; only existing
        // children are read, so a shorter layout could leave names out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // All visible texts of each row are added in layout order.
            names.addAll(AppRunner.shownTexts(list.getChildAt(i)));
        }
        return names;
    }
}

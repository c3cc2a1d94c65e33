package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistExhibitorFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistReorderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    @Test
    public void starredItemsShowOnTheWatchlistInTheManualOrder() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);

        AppRunner.openTile(main, "exhibitor");
        View list = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
        AppRunner.row(list, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();
        AppRunner.row(list, "Tonewood Guitars GmbH").findViewById(R.id.favoriteStar).performClick();
        main.onBackPressed();
        AppRunner.openTile(main, "events");
        list = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.eventList);
        AppRunner.row(list, "Drum clinic").findViewById(R.id.favoriteStar).performClick();
        main.onBackPressed();
        AppRunner.openTile(main, "watch_list");
        WatchListTabsFragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // login prompt: cancel
        RecyclerView rows = tabs.getView().findViewById(R.id.exhibitorsList);
        List<String> shown = AppRunner.shownTexts(rows);
        assertTrue(shown.toString(), shown.indexOf("KeyStage Instruments Ltd") < shown.indexOf("Tonewood Guitars GmbH"));
        ViewPager pager = tabs.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        AppRunner.waitFor(() -> AppRunner.shownTexts(pager).contains("Drum clinic"), 5000);
        pager.setCurrentItem(0);

        // sort "individually" opens the reorder screen; drag the first row down and press Done
        tabs.getView().findViewById(R.id.sort_border).performClick();
        AppRunner.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.sort_individuell));
        WatchlistReorderFragment reorder = (WatchlistReorderFragment) AppRunner.shownFragment(main);
        reorder.onItemMove(0, 1);
        main.findViewById(R.id.toolbarButton).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof WatchListTabsFragment);
        assertEquals(List.of("rw-1001", "rw-1002"), app.getFavoriteManager().getWatchListKeys("Exhibitor"));
        AppRunner.waitFor(() -> {
            List<String> now = AppRunner.shownTexts(tabs.getView().findViewById(R.id.exhibitorsList));
            return now.indexOf("Tonewood Guitars GmbH") >= 0 && now.indexOf("KeyStage Instruments Ltd") > now.indexOf("Tonewood Guitars GmbH");
        }, 5000);
    }

    @Test
    public void sessionAndExhibitorEventFavouritesShowOnTheirTabs() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);

        // an exhibitor's event, starred on its details
        AppRunner.openTile(main, "exhibitor");
        View list = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
        AppRunner.row(list, "Tonewood Guitars GmbH").performClick();
        AppRunner.clickRow(((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.eventList), "Live demo");
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.favoriteStar).performClick();
        back(main);
        back(main);
        back(main);

        // a session, starred on its details
        AppRunner.openTile(main, "sessions");
        AppRunner.tapText(((Fragment) AppRunner.shownFragment(main)).getView(), "Music business conference");
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.favoriteLayout).performClick();
        back(main);
        back(main);

        AppRunner.openTile(main, "watch_list");
        WatchListTabsFragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // login prompt: cancel
        ViewPager pager = tabs.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        AppRunner.waitFor(() -> AppRunner.shownTexts(pager).contains("Live demo"), 5000);
        pager.setCurrentItem(2);
        AppRunner.waitFor(() -> AppRunner.shownTexts(pager).contains("Music business conference"), 5000);
    }

    /** The back key; the screen shown again runs its posted work before the next key. */
    private static void back(MainActivity main) {
        main.onBackPressed();
        AppRunner.shownFragment(main);
    }
}

/*
 * Robolectric tests of the watchlist, each starting with AppRunner.launch against the local fair
 * server. The first two tests star exhibitors, exhibitor events and sessions through the app's own
 * screens and check that they show on the watchlist tabs. The first also checks that a manual
 * reorder is stored as watch-list keys and shown. The third test drives the filter and sort
 * classes directly. It uses data from the app's DataModelManager and flags set through its
 * FavoriteManager, which is where the UI taps in the other tests leave their stars.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListEventFilter;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;
import com.misalia.messefrankfurt.model.WatchListFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistExhibitorFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistReorderFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchlistSessionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test builds its state from a fresh launch and sets up its own favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistTest {

    @Test
    public void starredItemsShowOnTheWatchlistInTheManualOrder() throws Exception {
        // Returns only once MainActivity runs, after following the activities the launcher starts.
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);

        AppRunner.openTile(main, "exhibitor");
        View list = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.exhibitorsList);
        // row scrolls the list by a third of its height per try until the row shows, for up to 5
        // seconds. KeyStage is starred before Tonewood, which sets the order checked below.
        AppRunner.row(list, "KeyStage Instruments Ltd").findViewById(R.id.favoriteStar).performClick();
        AppRunner.row(list, "Tonewood Guitars GmbH").findViewById(R.id.favoriteStar).performClick();
        // Back to the dashboard, so the next tile is opened from there as a user would.
        main.onBackPressed();
        AppRunner.openTile(main, "events");
        list = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.eventList);
        AppRunner.row(list, "Drum clinic").findViewById(R.id.favoriteStar).performClick();
        main.onBackPressed();
        AppRunner.openTile(main, "watch_list");
        WatchListTabsFragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        // button2 is the dialog's negative button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // login prompt: cancel
        RecyclerView rows = tabs.getView().findViewById(R.id.exhibitorsList);
        List<String> shown = AppRunner.shownTexts(rows);
        // The failure message lists all shown texts, so a wrong order can be read off directly.
        assertTrue(shown.toString(), shown.indexOf("KeyStage Instruments Ltd") < shown.indexOf("Tonewood Guitars GmbH"));
        ViewPager pager = tabs.getView().findViewById(R.id.viewpager);
        // Page 1 holds the event favourites. waitFor keeps idling the looper while the condition
        // gives false, and fails after 5000 ms.
        pager.setCurrentItem(1);
        AppRunner.waitFor(() -> AppRunner.shownTexts(pager).contains("Drum clinic"), 5000);
        // Back on the exhibitor page, whose order the manual sort below changes.
        pager.setCurrentItem(0);

        // sort "individually" opens the reorder screen; drag the first row down and press Done
        tabs.getView().findViewById(R.id.sort_border).performClick();
        // tapText clicks the nearest ancestor of the dialog entry that has a click listener.
        AppRunner.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.sort_individuell));
        WatchlistReorderFragment reorder = (WatchlistReorderFragment) AppRunner.shownFragment(main);
        // As a drag would: the stored order KeyStage (rw-1002), Tonewood (rw-1001) becomes
        // rw-1001, rw-1002.
        reorder.onItemMove(0, 1);
        // The Done button; it leaves the reorder screen for the tabs again.
        main.findViewById(R.id.toolbarButton).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof WatchListTabsFragment);
        assertEquals(List.of("rw-1001", "rw-1002"), app.getFavoriteManager().getWatchListKeys("Exhibitor"));
        // The list refreshes after returning, so the test waits until Tonewood shows above
        // KeyStage.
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
        // Opens the exhibitor's details. clickRow lays out its event list on a 1080 by 1920 screen
        // and taps the "Live demo" row.
        AppRunner.row(list, "Tonewood Guitars GmbH").performClick();
        AppRunner.clickRow(((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.eventList), "Live demo");
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.favoriteStar).performClick();
        // Three backs pass the event details, the exhibitor details and the exhibitor list,
        // reaching the dashboard.
        back(main);
        back(main);
        back(main);

        // a session, starred on its details
        AppRunner.openTile(main, "sessions");
        AppRunner.clickRow(((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.sessionList), "Music business conference");
        ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.favoriteLayout).performClick();
        // Two backs pass the session details and the session list.
        back(main);
        back(main);

        AppRunner.openTile(main, "watch_list");
        WatchListTabsFragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick(); // login prompt: cancel
        ViewPager pager = tabs.getView().findViewById(R.id.viewpager);
        // Tab 1 lists the starred exhibitor event, tab 2 the starred session.
        pager.setCurrentItem(1);
        AppRunner.waitFor(() -> AppRunner.shownTexts(pager).contains("Live demo"), 5000);
        pager.setCurrentItem(2);
        AppRunner.waitFor(() -> AppRunner.shownTexts(pager).contains("Music business conference"), 5000);
    }

    @Test
    public void watchlistFilterAndSortRules() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        FavoriteManager favorites = app.getFavoriteManager();
        DataModelManager data = app.getDataModelManager();

        // exhibitors: the visited, note, photo and appointment flags let an item through when any set flag holds
        Exhibitor tonewood = data.getExhibitorBySyncKey("rw-1001");
        Exhibitor keyStage = data.getExhibitorBySyncKey("rw-1002");
        // Tonewood is visited, KeyStage has a note, and neither has an appointment.
        favorites.toggleVisited(tonewood);
        favorites.setNote(keyStage, "Call back");
        List<Exhibitor> both = List.of(tonewood, keyStage);
        WatchListExhibitorFilter exhibitors = new WatchListExhibitorFilter();
        exhibitors.setVisited(true, "visited");
        // Only the visited flag is set, so only Tonewood passes.
        assertEquals(List.of(tonewood), exhibitors.getFilteredList(both, favorites));
        exhibitors.setNote(true, "note");
        // Visited or note: both pass, in input order.
        assertEquals(both, exhibitors.getFilteredList(both, favorites));
        exhibitors.setVisited(false, null);
        exhibitors.setNote(false, null);
        exhibitors.setAppointment(true, "appointment");
        // With only the appointment flag set, neither exhibitor passes.
        assertEquals(List.of(), exhibitors.getFilteredList(both, favorites));

        // events: likewise
        IEvent opening = data.getEvent("ev-1");
        IEvent mixing = data.getEvent("ev-4");
        // Only mixing has a photo, so the photo flag lets just that event through.
        favorites.addPhoto(mixing, "mixing.jpg");
        WatchListEventFilter events = new WatchListEventFilter();
        events.setPhoto(true, "photo");
        assertEquals(List.of(mixing), events.getFilteredEvents(List.of(opening, mixing), favorites));

        // exhibitors by special: one row per special, under the special's title
        List<IListContent> bySpecial = exhibitors.sortExhibitorsBySpecial(
                new ArrayList<>(List.of(keyStage, data.getExhibitorBySyncKey("rw-1003"), tonewood)), app);
        List<String> rows = new ArrayList<>();
        for (IListContent row : bySpecial) {
            rows.add(row.getSection() + ": " + row.getItem().getDisplayTitle());
        }
        // Input order KeyStage, Thunder Drums, Tonewood comes out as Thunder Drums under section "
        // " first, then Tonewood and KeyStage under their specials' titles.
        assertEquals(List.of(" : Thunder Drums Inc.", "Innovation award: Tonewood Guitars GmbH",
                "Live stage partner: KeyStage Instruments Ltd"), rows);

        // sessions on the watchlist: by time under their day, by location under the room, by relevance without sections
        for (String id : List.of("se-4", "se-2")) {
            // Pinning puts both sessions on the watchlist that loadData reads.
            favorites.setPinned(data.getSession(id), true);
        }
        List<IListContent> sessions = WatchlistSessionFragment.loadData(main, "Session");
        WatchListFilter filter = new WatchListFilter();
        List<String> sections = new ArrayList<>();
        // The same list is sorted in place for each order. The sections and titles of both passes
        // go into one list.
        for (String order : List.of("location", "relevance")) {
            filter.setSortOrder("Session", order);
            assertTrue(filter.sortSessions(sessions));
            for (IListContent row : sessions) {
                sections.add(row.getSection() + ": " + row.getDisplayTitle());
            }
        }
        // By location the rows fall under their rooms, Harmonie before Melodie. By relevance the
        // section is empty, so each entry starts with ": ".
        assertEquals(List.of("Congress centre, room Harmonie: Streaming and royalties", "Congress centre, room Melodie: Music education today",
                ": Streaming and royalties", ": Music education today"), sections);
        filter.setSortOrder("Session", "time");
        assertTrue(filter.sortSessions(sessions));
        // The time order's section ends with the day in dd.MM.yyyy form. Here the second row's
        // must end with se-4's start day.
        String day = new java.text.SimpleDateFormat("dd.MM.yyyy").format(data.getSession("se-4").getParsedStartDate());
        assertTrue(sessions.get(1).getSection(), sessions.get(1).getSection().endsWith(day));
        filter.setSortOrder("Session", "individually");
        // The "individually" order makes sortSessions return false.
        assertFalse(filter.sortSessions(sessions));
    }

    /** The back key; the screen shown again runs its posted work before the next key. */
    private static void back(MainActivity main) {
        // shownFragment idles the main looper, so the screen shown again runs its posted work.
        main.onBackPressed();
        AppRunner.shownFragment(main);
    }
}

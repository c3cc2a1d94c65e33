/*
 * Robolectric tests drive the sessions area through the main activity: each test launches it,
 * opens the dashboard's sessions tile, then works in the tab host's child fragments by clicking
 * rows and pressing back. The private helpers find a child fragment of the tab host by class, take
 * its session list, read adapter rows as section names or display titles, and read the contact
 * list of the fragment now shown after laying it out. The order of clicks and back presses
 * matters, because each back press must return to the screen that the next lookup searches.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.fragment.SessionContactDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactListFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionListFragment;

import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    @Test
    public void sessionsAndSpeakersListsLeadToTheirDetails() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "sessions");
        // The fragment shown now is the tab host; its child fragments hold the session and speaker
        // lists that list() and child() search.
        Fragment tabs = (Fragment) AppRunner.shownFragment(main);

        // top-level sessions only (an empty parent id is no parent); their sub-sessions in the details
        RecyclerView sessions = list(tabs, SessionListFragment.class);
        AppRunner.clickRow(sessions, "Music business conference");
        // The list is read after the click and still holds only top-level rows, so a sibling
        // top-level title must be present and a sub-session title absent.
        List<String> shown = AppRunner.shownTexts(sessions);
        assertTrue(shown.toString(), shown.contains("Music education today") && !shown.contains("Touring after the pandemic"));
        // The click replaced the shown fragment with the session details, whose view must show a
        // contact name and the session description.
        View details = ((SessionDetailsFragment) AppRunner.shownFragment(main)).getView();
        assertTrue(AppRunner.shownTexts(details).containsAll(List.of("Dr. Eva Braun", "A day about the business of music.")));

        // an author is marked in its session only; a speaker the server does not know is left out
        AppRunner.clickRow(details.findViewById(R.id.sessionList), "Touring after the pandemic");
        // contacts() runs twice, once for the failure message and once for the check, and each
        // call lays the contact list out again.
        assertTrue(contacts(main).toString(), contacts(main).contains("Amy Clarke (Author)"));
        // Back returns to the session details, so the second sub-session can be clicked from the
        // same details view.
        main.onBackPressed();
        AppRunner.clickRow(details.findViewById(R.id.sessionList), "Streaming and royalties");
        List<String> speakers = contacts(main);
        // Both speakers are listed here without an author mark, because the mark belongs to the
        // other sub-session only.
        assertTrue(speakers.toString(), speakers.contains("Amy Clarke") && speakers.contains("John Miller"));

        // speakers: company, vita, country and their sessions
        main.onBackPressed();
        // Two back presses leave the sub-session contacts and the details and return to the tab
        // host, whose children the next lookup searches.
        main.onBackPressed();
        // The speaker list fragment is a sibling child of the same tab host; list() throws an
        // AssertionError naming the class if no child matches.
        AppRunner.clickRow(list((Fragment) AppRunner.shownFragment(main), SessionContactListFragment.class), "Amy Clarke");
        // The speaker details view must list company, vita, country and both sessions the speaker
        // takes part in.
        List<String> speaker = AppRunner.shownTexts(((SessionContactDetailsFragment) AppRunner.shownFragment(main)).getView());
        assertTrue(speaker.toString(), speaker.containsAll(List.of("Road Crew Ltd", "Amy has toured for 20 years.",
                "United Kingdom", "Streaming and royalties", "Touring after the pandemic")));
    }

    @Test
    public void sessionListSectionsFastScrollSearchSortAndFilters() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "sessions");
        // The fragment is kept for its search view and its sort and filter controls, and the list
        // for reading adapter rows; both lookups search the tab host's children.
        SessionListFragment sessions = (SessionListFragment) child((Fragment) AppRunner.shownFragment(main), SessionListFragment.class);
        FastScrollRecyclerView list = (FastScrollRecyclerView) list((Fragment) AppRunner.shownFragment(main), SessionListFragment.class);
        // The default order yields these three top-level titles; sub-sessions are not rows of this
        // list.
        assertEquals(List.of("Music business conference", "Music education today", "Songwriting workshop"), rows(list, false));

        // fast scroll: dragging the thumb to the end shows the top row's day section in the bubble
        list.scrollToPosition(0);
        // The list is measured and laid out at 1080×150 pixels, short enough to scroll, so that
        // the fast-scroll thumb sits at the right edge.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 150);
        long now = SystemClock.uptimeMillis();
        // The press at x=1075, y=5 lands on the thumb near the top right; the move to y=149, one
        // pixel above the bottom of the 150-pixel height, drags it to the end.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1075, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1075, 149, 0));
        // Measuring and laying out again applies the scroll position that the drag requested
        // before anything is drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 150);
        List<String> drawn = new ArrayList<>();
        // This Canvas subclass records each drawText call instead of drawing, so the bubble's
        // label is captured as a string.
        list.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        // The third adapter item, index 2, is the last row, and its start day is the section the
        // bubble should show.
        String lastDay = ((Session) ((ListContentStickyViewAdapter<?>) list.getAdapter()).getItem(2)).getStartDay();
        // The bubble text must be the only text drawn: the first ten characters of the day
        // followed by three dots.
        assertEquals(List.of(lastDay.substring(0, 10) + "..."), drawn);

        // sort by location (location sections), search as one types
        AppRunner.sortBy(sessions.getView().findViewById(R.id.sort_border), "Location");
        // With sections read, each row yields its location; two sessions share one room, so that
        // section appears twice.
        assertEquals(List.of("Congress centre, room Harmonie", "Congress centre, room Melodie", "Congress centre, room Melodie"), rows(list, true));
        // With submit set to false, the query filters as it is typed, and "work" matches one title
        // only.
        sessions.getSearchView().setQuery("work", false);
        assertEquals(List.of("Songwriting workshop"), rows(list, false));
        // Clearing the query restores all rows before the filters are tested.
        sessions.getSearchView().setQuery("", false);

        // the filter screen: top-level categories; the afternoon, applied, is a chip; "reset all" drops it
        sessions.getView().findViewById(R.id.filter_border).performClick();
        // The filter button replaces the shown fragment with a filter list, and each clicked row
        // there opens a sub-list on top.
        RecyclerView filters = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.filterList);
        AppRunner.clickRow(filters, "Category");
        View categories = ((Fragment) AppRunner.shownFragment(main)).getView();
        assertEquals(List.of("Conference", "Workshop"), AppRunner.shownTexts(categories.findViewById(R.id.filterList)));
        main.onBackPressed();
        // Back returned to the filter list, so its RecyclerView is fetched again from the fragment
        // now shown.
        filters = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.filterList);
        AppRunner.clickRow(filters, "Time");
        View times = ((Fragment) AppRunner.shownFragment(main)).getView();
        AppRunner.clickRow(times.findViewById(R.id.filterList), "Afternoon");
        times.findViewById(R.id.filterApplyButton).performClick();
        // Applying returns to the tab host, so the session fragment and its list are looked up
        // again before the rows are read.
        sessions = (SessionListFragment) child((Fragment) AppRunner.shownFragment(main), SessionListFragment.class);
        list = sessions.getView().findViewById(R.id.sessionList);
        assertEquals(List.of("Songwriting workshop"), rows(list, false));
        RecyclerView chips = sessions.getView().findViewById(R.id.filter_tag_list);
        // measure(0, 0) passes unspecified specs, so the chip list sizes to its content; the
        // layout then gives it children for shownTexts to read.
        chips.measure(0, 0);
        chips.layout(0, 0, 1080, 200);
        assertEquals(List.of("Afternoon"), AppRunner.shownTexts(chips));
        // Reset all clears the applied filter, which brings back all three sessions.
        sessions.getView().findViewById(R.id.resetAllFilterText).performClick();
        assertEquals(3, rows(list, false).size());
    }

    @Test
    public void speakerListSortsSearchesAndFiltersByCompanyAndCountry() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "sessions");
        Fragment tabs = (Fragment) AppRunner.shownFragment(main);
        ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        Fragment speakers = child((Fragment) AppRunner.shownFragment(main), SessionContactListFragment.class);
        RecyclerView list = speakers.getView().findViewById(R.id.sessionList);

        // the events' default sort is no speaker order: by last name, as the button says
        assertEquals(List.of("B", "C", "M"), rows(list, true));
        assertEquals("Last name", ((TextView) speakers.getView().findViewById(R.id.sort_button)).getText().toString());
        AppRunner.sortBy(speakers.getView().findViewById(R.id.sort_border), "Country");
        assertEquals(List.of("Germany", "United Kingdom", "United States"), rows(list, true));
        // by company: the section names the company, so the rows leave it out
        AppRunner.sortBy(speakers.getView().findViewById(R.id.sort_border), "Company");
        // The list is laid out at 1080×1920 so that rows and section headers get views; shownTexts
        // then yields name and country pairs with no company text.
        list.layout(0, 0, 1080, 1920);
        assertEquals(List.of("Dr. Eva Braun", "Germany", "Amy Clarke", "United Kingdom", "John Miller", "United States"), AppRunner.shownTexts(list));
        AppRunner.sortBy(speakers.getView().findViewById(R.id.sort_border), "First name");
        assertEquals(List.of("Amy Clarke", "Dr. Eva Braun", "John Miller"), rows(list, false));
        ((SessionContactListFragment) speakers).getSearchView().setQuery("stream", false);
        // The word does not appear in any speaker name, yet one speaker matches.
        assertEquals(List.of("John Miller"), rows(list, false));
        // every word must hit: "amy" names a speaker, "stream" another one
        ((SessionContactListFragment) speakers).getSearchView().setQuery("amy stream", false);
        assertEquals(List.of(), rows(list, false));
        ((SessionContactListFragment) speakers).getSearchView().setQuery("", false);

        // the filter screen: a company, applied, is a chip; deleting it shows all again
        speakers.getView().findViewById(R.id.filter_border).performClick();
        AppRunner.clickRow(((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.filterList), "Company");
        View companies = ((Fragment) AppRunner.shownFragment(main)).getView();
        AppRunner.clickRow(companies.findViewById(R.id.filterList), "Road Crew Ltd");
        // Applying the company returns to the tab host, so the speaker fragment and its list are
        // looked up again.
        companies.findViewById(R.id.filterApplyButton).performClick();
        speakers = child((Fragment) AppRunner.shownFragment(main), SessionContactListFragment.class);
        list = speakers.getView().findViewById(R.id.sessionList);
        assertEquals(List.of("Amy Clarke"), rows(list, false));
        RecyclerView chips = speakers.getView().findViewById(R.id.filter_tag_list);
        chips.measure(0, 0);
        chips.layout(0, 0, 1080, 200);
        // The first chip's delete button removes the only filter, which restores all three
        // speakers.
        chips.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals(3, rows(list, false).size());
    }

    /**
     * Reads the adapter rather than child views, so every item counts whether or not it is laid
     * out; sections true returns each item's section name, false its display title.
     */
    private static List<String> rows(RecyclerView list, boolean sections) {
        // The return value is discarded; the call runs before the adapter is read, and it needs
        // the list's context to be the main activity.
        AppRunner.shownFragment((MainActivity) list.getContext());
        ListContentStickyViewAdapter<?> adapter = (ListContentStickyViewAdapter<?>) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(sections ? adapter.getItem(i).getSection() : adapter.getItem(i).getDisplayTitle());
        }
        return rows;
    }

    private static Fragment child(Fragment tabs, Class<? extends Fragment> type) {
        // Returns the first child of the tab host that is an instance of the type; get() throws
        // NoSuchElementException when none is.
        return tabs.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    /**
     * Works like child() but returns the fragment's session list, and fails with an AssertionError
     * naming the type when no child matches.
     */
    private static RecyclerView list(Fragment tabs, Class<? extends Fragment> type) {
        for (Fragment child : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                return child.getView().findViewById(R.id.sessionList);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static List<String> contacts(MainActivity main) {
        RecyclerView contacts = ((Fragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.contactList);
        // The contact list gets a 1080×1920 layout before reading, so its rows have views.
        contacts.layout(0, 0, 1080, 1920);
        return AppRunner.shownTexts(contacts);
    }
}

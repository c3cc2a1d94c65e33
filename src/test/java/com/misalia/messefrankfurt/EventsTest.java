/*
 * Robolectric tests of the events screens: the details screen's calendar entry and how the saved
 * appointment is recognised, filtered and badged later, then sorting, search and chip filters on
 * the event list, and the remaining detail actions. The calendar test registers a CalendarProvider
 * for the calendar authority before launch and plays the calendar app itself: it inserts the entry
 * from the edit intent's extras and returns a result. Navigation and row clicks go through
 * AppRunner, and titles reads the event list adapter's order. The list test expects a seed data
 * set of five events and ends with the time sort restored.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.host.CalendarProvider;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.EventDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.NoteDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventListFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eventDetailsMakeACalendarEntryWhoseAppointmentIsKeptFilteredAndBadged() throws Exception {
        // Registered before launch so that calendar URIs used by the app and by this test resolve
        // to this provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        FavoriteManager favorites = app.getFavoriteManager();
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);

        AppRunner.openTile(main, "events");
        EventListFragment list = (EventListFragment) AppRunner.shownFragment(main);
        AppRunner.clickRow(main.findViewById(R.id.eventList), "Opening concert");
        EventDetailsFragment details = (EventDetailsFragment) AppRunner.shownFragment(main);
        List<String> shown = AppRunner.shownTexts(details.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Opening concert", "Live Stage", "Hall 1, stage", "Mia Klein")));
        IEvent event = details.getEvent();

        // the time row: a calendar entry for the event, carrying its reference
        details.getView().findViewById(R.id.timeLayout).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        String description = edit.getStringExtra(CalendarContract.Events.DESCRIPTION);
        // The description carries the event's id after the "filter-reference: " marker. This is
        // what later links the saved entry back to the event, even after its title changes.
        assertTrue(description, description.endsWith("filter-reference: " + event.getId()));

        // the calendar app saves it (the user renamed it) and returns; the app asks for read access
        ContentValues values = new ContentValues();
        // The saved entry keeps the description and the begin and end times from the intent
        // extras, but has a new title.
        values.put(CalendarContract.Events.TITLE, "Concert with Anna");
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.DTSTART, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        values.put(CalendarContract.Events.DTEND, edit.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // The new row's id is kept to check the URI that the time row opens later.
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
        // Even with a cancelled result the app shows a dialog. Its positive button leads to the
        // READ_CALENDAR request, which is granted in the shadow and then reported back through the
        // activity's callback with the app's request code.
        shadowOf(main).receiveResult(edit, Activity.RESULT_CANCELED, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        main.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_READ_CALENDAR,
                new String[] {Manifest.permission.READ_CALENDAR}, new int[] {PackageManager.PERMISSION_GRANTED});

        // on the next visit the appointment is found and kept; the time row now opens it
        main.onBackPressed();
        AppRunner.clickRow(main.findViewById(R.id.eventList), "Opening concert");
        // Reopening the event finds the renamed entry through its reference, so the event now
        // counts as an appointment.
        assertTrue(favorites.isAppointment(event));
        ((EventDetailsFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.timeLayout).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        // The time row now views the existing entry, using the id the provider returned.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarId), view.getData());

        // the appointment filter keeps it alone
        EventFilter filter = list.getFilter();
        // The filter is applied directly to every event, and only the appointment survives. It is
        // then reset so later steps see the unfiltered list.
        filter.setAppointment(true, "Appointment");
        List<IEvent> all = new ArrayList<IEvent>(app.getDataModelManager().getEvents().values());
        assertEquals(Collections.singletonList(event), filter.getFilteredEvents(all, favorites));
        filter.setAppointment(false, null);

        // and the watchlist shows it with the appointment badge
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "watch_list");
        Fragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        // The watchlist's tab fragments appear asynchronously, so this polls until the event
        // list's view exists.
        RecyclerView events = AppRunner.waitFor(() -> watchlistEvents(tabs), 5000);
        AppRunner.clickRow(events, "Opening concert");
        // Assumes the appointment is the watchlist's first row.
        assertEquals(View.VISIBLE, events.getChildAt(0).findViewById(R.id.appointmentTag).getVisibility());
    }

    @Test
    public void eventListScrollsToTodaySortsSearchesAndFiltersWithChips() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "events");
        EventListFragment list = (EventListFragment) AppRunner.shownFragment(main);
        View view = list.getView();
        RecyclerView rows = view.findViewById(R.id.eventList);

        // by day; a short screen starts at the next event to come (yesterday's are above it)
        List<IEvent> byTime = new ArrayList<>();
        // Captures the default order, by start time, to compare with the sorted results and to
        // pick dates from.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            byTime.add((IEvent) list.getAdapter().getItem(i));
        }
        assertEquals(List.of("Opening concert", "Mixing for beginners", "Keyboard workshop", "Drum clinic", "Drum clinic"), titles(list));
        // The first event in time order whose start is after the current time.
        IEvent next = byTime.stream().filter(e -> e.getParsedStartDate().after(new Date())).findFirst().get();
        // An exact 1080 by 250 frame shows only a few rows, so the list must already be scrolled:
        // the first event is off screen and the next upcoming one is visible.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 250);
        List<String> shown = AppRunner.shownTexts(rows);
        assertTrue(shown.toString(), !shown.contains("Opening concert") && shown.contains(next.getDisplayTitle()));
        // In the time sort, each row's section is its start day.
        assertEquals(byTime.get(0).getStartDay(), byTime.get(0).getSection());

        // the sort dialog: location (stage sections), programme (in programme order), time
        AppRunner.sortBy(view.findViewById(R.id.sort_border), "Location");
        assertEquals("stage", list.getAdapter().getItem(0).getSection());
        AppRunner.sortBy(view.findViewById(R.id.sort_border), "Programme");
        assertEquals(List.of("Opening concert", "Drum clinic", "Drum clinic", "Mixing for beginners", "Keyboard workshop"), titles(list));
        assertEquals("Programme", ((TextView) view.findViewById(R.id.sort_button)).getText().toString());
        // Restores the time sort, which the search and filter checks below expect.
        AppRunner.sortBy(view.findViewById(R.id.sort_border), "Time");

        // the search filters as one types
        list.getSearchView().setQuery("drum", false);
        AppRunner.shownFragment(main);
        assertEquals(List.of("Drum clinic", "Drum clinic"), titles(list));
        list.getSearchView().setQuery("", false);

        // the filter screen: a programme and a day, applied, show as chips
        view.findViewById(R.id.filter_border).performClick();
        // another drawer screen and back: the filter screen shows its rows again
        AppRunner.selectDrawerItem(main, R.id.drawer_settings);
        main.onBackPressed();
        RecyclerView filters = ((EventFilterFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.filterList);
        AppRunner.clickRow(filters, "Academy");
        // The day row's label comes from EventFilter.formatDay for the third event's start, so it
        // matches whatever the default locale prints.
        AppRunner.clickRow(filters, EventFilter.formatDay(byTime.get(2).getParsedStartDate(), Locale.getDefault()));
        ((View) filters.getParent()).findViewById(R.id.footerLayout).performClick();
        assertEquals(list, AppRunner.shownFragment(main));
        view = list.getView();
        RecyclerView chips = view.findViewById(R.id.filter_tag_list);
        chips.measure(0, 0);
        chips.layout(0, 0, 1080, 200);
        assertTrue(AppRunner.shownTexts(chips).toString(), AppRunner.shownTexts(chips).contains("Academy"));
        // The programme and the day together leave one event.
        assertEquals(List.of("Keyboard workshop"), titles(list));

        // deleting the programme chip keeps the day; deleting the last chip resets the filter
        chips.getChildAt(AppRunner.shownTexts(chips).indexOf("Academy")).findViewById(R.id.delete_button).performClick();
        AppRunner.shownFragment(main);
        assertEquals(List.of("Keyboard workshop", "Drum clinic"), titles(list));
        chips.measure(0, 0);
        chips.layout(0, 0, 1080, 200);
        chips.getChildAt(0).findViewById(R.id.delete_button).performClick();
        AppRunner.shownFragment(main);
        assertEquals(5, titles(list).size());
        assertEquals(View.GONE, view.findViewById(R.id.resetAllFilterText).getVisibility());
    }

    @Test
    public void eventDetailsReachFavouriteNotePhotoAndShare() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "events");
        AppRunner.clickRow(main.findViewById(R.id.eventList), "Drum clinic");
        EventDetailsFragment details = (EventDetailsFragment) AppRunner.shownFragment(main);
        FavoriteManager favorites = ((MesseFrankfurtApp) main.getApplication()).getFavoriteManager();

        // The star pins the event as a favourite.
        details.getView().findViewById(R.id.favoriteStar).performClick();
        assertTrue(favorites.isPinned(details.getEvent()));
        details.getView().findViewById(R.id.popupButton).performClick();
        // The popup's rows sit two levels above its text view, so clickRow searches from there to
        // find "Share".
        AppRunner.clickRow((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.text).getParent().getParent(), "Share");
        // The chooser wraps the share intent in EXTRA_INTENT. Its text starts with the event's
        // title.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Drum clinic"));
        details.getView().findViewById(R.id.photoLayout).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        details.getView().findViewById(R.id.notesLayout).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof NoteDetailsFragment);
    }

    /**
     * Reads the display titles in adapter order.
     */
    private static List<String> titles(EventListFragment list) {
        AppRunner.shownFragment((MainActivity) list.getActivity());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(list.getAdapter().getItem(i).getDisplayTitle());
        }
        return titles;
    }

    /**
     * Returns null until some child of the tabs is an event list with a view, so the caller's wait
     * keeps retrying.
     */
    private static RecyclerView watchlistEvents(Fragment tabs) {
        for (Fragment child : tabs.getChildFragmentManager().getFragments()) {
            if (child instanceof EventListFragment && child.getView() != null) {
                return child.getView().findViewById(R.id.eventList);
            }
        }
        return null;
    }
}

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


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.host.CalendarProvider;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.EventDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventListFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eventDetailsMakeACalendarEntryWhoseAppointmentIsKeptFilteredAndBadged() throws Exception {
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
        assertTrue(description, description.endsWith("filter-reference: " + event.getId()));

        // the calendar app saves it (the user renamed it) and returns; the app asks for read access
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.TITLE, "Concert with Anna");
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.DTSTART, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        values.put(CalendarContract.Events.DTEND, edit.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        long calendarId = ContentUris.parseId(app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values));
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
        assertTrue(favorites.isAppointment(event));
        ((EventDetailsFragment) AppRunner.shownFragment(main)).getView().findViewById(R.id.timeLayout).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarId), view.getData());

        // the appointment filter keeps it alone
        EventFilter filter = list.getFilter();
        filter.setAppointment(true, "Appointment");
        List<IEvent> all = new ArrayList<IEvent>(app.getDataModelManager().getEvents().values());
        assertEquals(Collections.singletonList(event), filter.getFilteredEvents(all, favorites));
        filter.setAppointment(false, null);

        // and the watchlist shows it with the appointment badge
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "watch_list");
        Fragment tabs = (WatchListTabsFragment) AppRunner.shownFragment(main);
        RecyclerView events = AppRunner.waitFor(() -> watchlistEvents(tabs), 5000);
        AppRunner.clickRow(events, "Opening concert");
        assertEquals(View.VISIBLE, events.getChildAt(0).findViewById(R.id.appointmentTag).getVisibility());
    }

    private static RecyclerView watchlistEvents(Fragment tabs) {
        for (Fragment child : tabs.getChildFragmentManager().getFragments()) {
            if (child instanceof EventListFragment && child.getView() != null) {
                return child.getView().findViewById(R.id.eventList);
            }
        }
        return null;
    }
}

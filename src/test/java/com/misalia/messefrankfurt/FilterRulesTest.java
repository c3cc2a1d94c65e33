/*
 * Checks the three list filters against the sample fair data loaded by a launched MainActivity:
 * SessionFilter over sessions, SessionContactFilter over speakers and EventFilter over events
 * together with the favourites. Each filter is set, run over the full collection, and its result
 * reduced by titles() to display titles, so both membership and order are asserted. Filters are
 * reused across steps, and clear() resets them between groups of conditions.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The event, session and speaker filter rules on the sample fair's data. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    @Test
    public void eventSessionAndSpeakerFilterRules() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        MesseFrankfurtApp app = (MesseFrankfurtApp) main.getApplication();
        DataModelManager model = app.getDataModelManager();

        // sessions: top-level only; am/pm split; a day; a location and the morning together; a category
        Collection<Session> all = model.getSessions().values();
        Session education = model.getSessions().get("se-4");
        SessionFilter sessions = new SessionFilter();
        // Morning alone keeps two sessions, in this order.
        sessions.setDayTime(SessionFilter.DAY_TIME_AM, "Morning");
        assertEquals(List.of("Music business conference", "Music education today"), titles(sessions.getFilteredSessions(all)));
        sessions.setDayTime(SessionFilter.DAY_TIME_PM, "Afternoon");
        assertEquals(List.of("Songwriting workshop"), titles(sessions.getFilteredSessions(all)));
        // DAY_TIME_ALL with a null label lifts the time restriction, so only the day of se-4
        // applies next.
        sessions.setDayTime(SessionFilter.DAY_TIME_ALL, null);
        sessions.setDayChecked(education.getParsedStartDate(), true);
        assertEquals(List.of("Music education today"), titles(sessions.getFilteredSessions(all)));
        // Cleared first, so the earlier day does not also narrow the location step.
        sessions.clear();
        sessions.setLocationChecked("Congress centre, room Melodie", true);
        // Location and morning are both required: only the session in that room in the morning is
        // left.
        sessions.setDayTime(SessionFilter.DAY_TIME_AM, "Morning");
        assertEquals(List.of("Music education today"), titles(sessions.getFilteredSessions(all)));
        sessions.clear();
        sessions.setSessionTypeChecked("Workshop", true);
        assertEquals(List.of("Songwriting workshop"), titles(sessions.getFilteredSessions(all)));

        // speakers: company and country together; a country alone; the search words
        Collection<SessionContact> contacts = model.getSessionContacts().values();
        SessionContactFilter speakers = new SessionContactFilter();
        speakers.setCompanyChecked("StreamCo", true);
        speakers.setCountryChecked("DE", true);
        // Company and country must both match, and no speaker has both, so the list is empty.
        assertEquals(List.of(), titles(speakers.getFilteredContacts(contacts)));
        // Unchecking the company leaves the country as the only condition, which one speaker
        // matches.
        speakers.setCompanyChecked("StreamCo", false);
        assertEquals(List.of("Dr. Eva Braun"), titles(speakers.getFilteredContacts(contacts)));
        speakers.clear();
        // Set after clear(), so the query is the only condition and no country applies.
        speakers.setQuery("road crew");
        assertEquals(List.of("Amy Clarke"), titles(speakers.getFilteredContacts(contacts)));

        // events: the visited and note flags keep either; with a programme both must hold
        FavoriteManager favorites = app.getFavoriteManager();
        List<IEvent> events = new ArrayList<>(model.getEvents().values());
        // ev-1 is marked visited and ev-4 gets a note, giving each flag below one event to match.
        favorites.toggleVisited(model.getEvents().get("ev-1"));
        favorites.setNote(model.getEvents().get("ev-4"), "bring headphones");
        EventFilter filter = new EventFilter();
        filter.setVisited(true, "Visited");
        filter.setNote(true, "Note");
        // Either flag is enough, so both events are kept.
        assertEquals(List.of("Opening concert", "Mixing for beginners"), titles(filter.getFilteredEvents(events, favorites)));
        // Adding a programme narrows the flag result to the event that also belongs to that
        // programme.
        filter.setProgramChecked("Academy", true);
        assertEquals(List.of("Mixing for beginners"), titles(filter.getFilteredEvents(events, favorites)));
    }

    /**
     * Collects display titles in list order, so assertEquals against List.of also checks the order
     * the filter returned.
     */
    private static List<String> titles(List<? extends IListContent> items) {
        List<String> titles = new ArrayList<>();
        for (IListContent item : items) {
            titles.add(item.getDisplayTitle());
        }
        return titles;
    }
}

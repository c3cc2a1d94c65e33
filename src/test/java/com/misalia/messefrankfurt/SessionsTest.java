package com.misalia.messefrankfurt;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.SessionContactDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactListFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    @Test
    public void sessionsAndSpeakersListsLeadToTheirDetails() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "sessions");
        Fragment tabs = (Fragment) AppRunner.shownFragment(main);

        // top-level sessions only (an empty parent id is no parent); their sub-sessions in the details
        RecyclerView sessions = list(tabs, SessionListFragment.class);
        AppRunner.clickRow(sessions, "Music business conference");
        List<String> shown = AppRunner.shownTexts(sessions);
        assertTrue(shown.toString(), shown.contains("Music education today") && !shown.contains("Touring after the pandemic"));
        View details = ((SessionDetailsFragment) AppRunner.shownFragment(main)).getView();
        assertTrue(AppRunner.shownTexts(details).containsAll(List.of("Dr. Eva Braun", "A day about the business of music.")));

        // an author is marked in its session only; a speaker the server does not know is left out
        AppRunner.clickRow(details.findViewById(R.id.sessionList), "Touring after the pandemic");
        assertTrue(contacts(main).toString(), contacts(main).contains("Amy Clarke (Author)"));
        main.onBackPressed();
        AppRunner.clickRow(details.findViewById(R.id.sessionList), "Streaming and royalties");
        List<String> speakers = contacts(main);
        assertTrue(speakers.toString(), speakers.contains("Amy Clarke") && speakers.contains("John Miller"));

        // speakers: company, vita, country and their sessions
        main.onBackPressed();
        main.onBackPressed();
        AppRunner.clickRow(list((Fragment) AppRunner.shownFragment(main), SessionContactListFragment.class), "Amy Clarke");
        List<String> speaker = AppRunner.shownTexts(((SessionContactDetailsFragment) AppRunner.shownFragment(main)).getView());
        assertTrue(speaker.toString(), speaker.containsAll(List.of("Road Crew Ltd", "Amy has toured for 20 years.",
                "United Kingdom", "Streaming and royalties", "Touring after the pandemic")));
    }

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
        contacts.layout(0, 0, 1080, 1920);
        return AppRunner.shownTexts(contacts);
    }
}

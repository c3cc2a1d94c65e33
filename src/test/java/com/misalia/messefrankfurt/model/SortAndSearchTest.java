package com.misalia.messefrankfurt.model;

import static org.junit.Assert.assertEquals;

import com.misalia.messefrankfurt.utils.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortAndSearchTest {

    private static ExhibitorDownload offer(String title) {
        return new ExhibitorDownload("Exhibitor", null, null, title, "1", ExhibitorDownload.TYPE_JOB_OFFER);
    }

    @Test
    public void jobOffersSortByTitleIgnoringCaseAndAccentsUnderLetterSections() {
        List<INews> offers = new ArrayList<>(Arrays.asList(offer("zebra"), offer("Bär"), offer("apple"), offer("Äpfel"), offer("(10) eyes")));
        new JobOffersFilter().sortByName(offers);
        List<String> order = new ArrayList<>();
        for (INews item : offers) {
            order.add(item.getSection() + ":" + item.getDisplayTitle());
        }
        assertEquals(Arrays.asList("1:(10) eyes", "A:Äpfel", "A:apple", "B:Bär", "Z:zebra"), order);
    }

    @Test
    public void sessionSearchMatchesWordPrefixesIgnoringCaseAndAccents() {
        Session solar = Session.fromJson("{\"id\":\"1\",\"title\":\"Énergie solaire\",\"description\":\"Panneaux\"}");
        Session wind = Session.fromJson("{\"id\":\"2\",\"title\":\"Wind power\"}");
        List<Session> sessions = Arrays.asList(solar, wind);
        SessionFilter filter = new SessionFilter();
        filter.setQuery("ENER  pann");
        assertEquals(Arrays.asList(solar), filter.getFilteredSessions(sessions));
        filter.setQuery("olaire");
        assertEquals(0, filter.getFilteredSessions(sessions).size());
        filter.setQuery("pow");
        assertEquals(Arrays.asList(wind), filter.getFilteredSessions(sessions));
    }

    @Test
    public void contactSubtitleJoinsCompartmentAndPositionSkippingEmptyParts() {
        GsonUtils gson = GsonUtils.getInstance();
        assertEquals("Sales, Manager", gson.fromJson("{\"compartment\":\"Sales\",\"position\":\"Manager\"}", ExhibitorContact.class).getDisplaySubTitle());
        assertEquals("Manager", gson.fromJson("{\"compartment\":\"\",\"position\":\"Manager\"}", ExhibitorContact.class).getDisplaySubTitle());
    }
}

/*
 * Robolectric test of the job-offers list opened from the dashboard tile. It checks the default
 * A–Z order, regroups the offers by exhibitor through the sort dialog, narrows them with a search,
 * and re-sorts while the search still holds. It then taps a row for the download sheet and the
 * row's icon for the exhibitor's details. rows reads the adapter's items as section plus title or
 * exhibitor name, and clickRowOf finds a dialog text and clicks its parent row.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsCardAdapter;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.JobOffersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobOffersTest {

    @Test
    public void jobOffersSortSearchSheetAndExhibitor() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "job_offers");
        JobOffersFragment jobs = (JobOffersFragment) AppRunner.shownFragment(main);
        RecyclerView list = jobs.getView().findViewById(R.id.jobList);
        TextView sortButton = jobs.getView().findViewById(R.id.sort_button);

        // A-Z by title first (the events' default sort "time" names no job-offer order)
        assertEquals("A–Z", sortButton.getText().toString());
        // Each entry is the item's section followed by its title; in A–Z every section here is the
        // title's first letter.
        assertEquals("[S Sales manager (m/f/d), S Sales manager (m/f/d), S Sales manager (m/f/d), "
                + "S Sound engineer (m/f/d), S Sound engineer (m/f/d), S Sound engineer (m/f/d)]", rows(list, false).toString());

        // the sort dialog's "Exhibitors" groups them by exhibitor
        sortButton.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickRowOf(dialog, "Exhibitors");
        AppRunner.shownFragment(main);
        assertEquals("Exhibitors", sortButton.getText().toString());
        // Sorted by exhibitor, the section becomes the exhibitor name's initial, so the same six
        // offers regroup under S and T.
        assertEquals("[S Studio Sound Systems, S Studio Sound Systems, T Thunder Drums Inc., "
                + "T Thunder Drums Inc., T Tonewood Guitars GmbH, T Tonewood Guitars GmbH]", rows(list, true).toString());

        // the search matches a word of the exhibitor name
        jobs.getSearchView().setQuery("dru", false);
        AppRunner.shownFragment(main);
        // The query "dru" matches the word "Drums" in the exhibitor name, leaving that exhibitor's
        // two offers.
        assertEquals("[T Thunder Drums Inc., T Thunder Drums Inc.]", rows(list, true).toString());

        // a new sort order keeps the search: A-Z lists the matching offers only
        sortButton.performClick();
        clickRowOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A–Z");
        AppRunner.shownFragment(main);
        // Back in A–Z, the sections again follow the titles (S), while the subtitles still show
        // the searched exhibitor.
        assertEquals("[S Thunder Drums Inc., S Thunder Drums Inc.]", rows(list, true).toString());

        // a tap opens the download sheet, the icon the exhibitor
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppRunner.shownFragment(main);
        // The download sheet is found by its fragment tag "Download".
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Download"));
        // The icon inside the same row has its own click, which opens the exhibitor instead of the
        // sheet.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
        Object details = AppRunner.shownFragment(main);
        assertTrue(details instanceof ExhibitorDetailsFragment);
        assertEquals("ex-1003", ((ExhibitorDetailsFragment) details).getArguments().getString("id"));
    }

    /**
     * Reads items from the adapter rather than from row views, so every item counts even if it is
     * not laid out; any item that is not an ExhibitorDownload would throw ClassCastException.
     */
    private static List<String> rows(RecyclerView list, boolean exhibitor) {
        NewsCardAdapter adapter = (NewsCardAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ExhibitorDownload offer = (ExhibitorDownload) adapter.getItem(i);
            rows.add(offer.getSection() + " " + (exhibitor ? offer.getDisplaySubTitle() : offer.getDisplayTitle()));
        }
        return rows;
    }

    /**
     * Depth-first search that clicks the parent of a TextView whose text equals the given text
     * exactly.
     */
    private static boolean clickRowOf(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // performClick returns false when the parent has no click listener, and the search
            // then goes on to later children.
            return ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRowOf(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // No match gives false; the test ignores the result, so a missing row only fails at the
        // next assertion.
        return false;
    }
}

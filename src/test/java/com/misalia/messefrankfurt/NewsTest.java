/*
 * Robolectric test of the news tabs opened from the dashboard: a social page and an exhibitor-news
 * page. It checks the social cards' order and that a card opens its link. It checks that turning a
 * source off in the filter removes its cards after applying. It also checks that a press release
 * card queues a download while its icon opens the exhibitor. pageList lays out a page's list so
 * its view holders exist, and newsIds keeps only News items.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsCardAdapter;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsTabsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void newsTabsFilterLinksAndPressReleases() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        AppRunner.selectDrawerItem(main, R.id.drawer_dashboard);
        AppRunner.openTile(main, "news");
        View tabs = ((NewsTabsFragment) AppRunner.shownFragment(main)).getView();
        ViewPager pager = tabs.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Exhibitor news", pager.getAdapter().getPageTitle(1));

        // social page: the filter row, then the cards newest first
        RecyclerView social = pageList(pager, 0);
        // The filter row sits at position 0 and is not a News item, so it is absent here; the
        // order is not by id, as nw-1 comes before nw-2.
        assertEquals("[nw-6, nw-5, nw-4, nw-3, nw-1, nw-2]", newsIds(social).toString());

        // a card opens its link in the browser
        News first = (News) ((NewsCardAdapter) social.getAdapter()).getItem(1);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(first.getLink()));
        // Registers a handler for exactly this view intent so the card's click can start it.
        AppRunner.installHandler(view);
        social.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(first.getLink(), shadowOf(main).getNextStartedActivity().getDataString());

        // the filter: one row per social source the fair orders; twitter off hides its cards
        social.findViewHolderForAdapterPosition(0).itemView.performClick();
        View filter = ((NewsFilterFragment) AppRunner.shownFragment(main)).getView();
        LinearLayout rows = filter.findViewById(R.id.layoutFilter);
        assertEquals("[Twitter, YouTube, Instagram, Facebook]", AppRunner.shownTexts(rows).toString());
        // The first row is Twitter; clicking the row toggles its check box off.
        rows.getChildAt(0).performClick();
        assertFalse(((CheckBox) rows.getChildAt(0).findViewById(R.id.check)).isChecked());
        filter.findViewById(R.id.filterApplyButton).performClick();
        // The tabs fragment and pager are looked up again after the filter screen closes rather
        // than reused.
        tabs = ((NewsTabsFragment) AppRunner.shownFragment(main)).getView();
        pager = tabs.findViewById(R.id.viewpager);
        // Only nw-4 is gone, so it was the Twitter card.
        assertEquals("[nw-6, nw-5, nw-3, nw-1, nw-2]", newsIds(pageList(pager, 0)).toString());

        // press releases: the card loads the document, the icon opens the exhibitor
        pager.setCurrentItem(1);
        RecyclerView press = pageList(pager, 1);
        ExhibitorDownload release = (ExhibitorDownload) ((NewsCardAdapter) press.getAdapter()).getItem(0);
        press.findViewHolderForAdapterPosition(0).itemView.performClick();
        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // The card click queues exactly one request with the download manager.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        press.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
        Object details = AppRunner.shownFragment(main);
        assertTrue(details instanceof ExhibitorDetailsFragment);
        // The opened details belong to the release's own exhibitor.
        assertEquals(release.getExhibitorId(), ((ExhibitorDetailsFragment) details).getArguments().getString("id"));
    }

    private static RecyclerView pageList(ViewPager pager, int page) {
        // The page's fragment comes from the adapter's getItem and must already have a view.
        RecyclerView list = ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter())
                .getItem(page).getView().findViewById(R.id.newsList);
        list.measure(0, 0);
        // Laying the list out 20000 high gives every card a view holder, so
        // findViewHolderForAdapterPosition does not return null.
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    private static List<String> newsIds(RecyclerView list) {
        NewsCardAdapter adapter = (NewsCardAdapter) list.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Items that are not News, such as the filter row, are skipped.
            if (adapter.getItem(i) instanceof News) ids.add(adapter.getItem(i).getId());
        }
        return ids;
    }
}

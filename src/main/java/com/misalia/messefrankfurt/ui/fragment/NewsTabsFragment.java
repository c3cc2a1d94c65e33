/*
 * Hosts news pages in a ViewPager with tabs. One page holds social-media news from the data
 * model's map, narrowed by the NewsFilter; the other holds exhibitor news and is added only when
 * such news exist. Each resume under MainActivity calls createTabs. createTabs refreshes the page
 * data through updatePageAdapter, reattaches the adapter and tabs, and swaps in a new page-change
 * listener that tracks page views. It then restores the page index saved in onPause. Page data is
 * rebuilt only on the first pass or when the filter reports a change. Tab colors come from the
 * primary foreground color, and an ad view fills the layout's ad container.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsViewPagerAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows both social media and exhibitor news as two tabs
 */
public class NewsTabsFragment extends AbstractAdFragment implements TabLayout.OnTabSelectedListener {

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private NewsViewPagerAdapter mPageAdapter;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Page index saved in onPause and restored in createTabs, so the same tab shows again after
     * returning.
     */
    private int position = 0;

    /**
     * Set on the first rebuild; while it is null, updatePageAdapter always rebuilds the pages.
     */
    private NewsViewPagerAdapter.NewsPage mSocialNewsPage;
    private NewsViewPagerAdapter.NewsPage mExhibitorNewsPage;

    /**
     * Icon tints for tabs: a translucent variant for unselected tabs and the opaque color for the
     * selected one.
     */
    private ColorFilter mTabColorFilter, mTabColorSelectedFilter;

    public NewsTabsFragment() {
    }

    public static NewsTabsFragment newInstance() {
        NewsTabsFragment fragment = new NewsTabsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_tabs, container, false);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(getPrimaryColor());

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        int backgroundColor = getPrimaryForeColor();
        // Keeps the RGB bits and forces alpha to 0xa0 (160 of 255). For example, 0xffffffff
        // becomes 0xa0ffffff, so unselected tab text is a dimmed version of the selected color.
        int tabTextColor = (backgroundColor & 0xffffff) | 0xa0000000; // add alpha
        mTabColorFilter = new PorterDuffColorFilter(tabTextColor, PorterDuff.Mode.SRC_IN);
        mTabColorSelectedFilter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);

        mTabLayout.setSelectedTabIndicatorColor(backgroundColor);
        mTabLayout.setTabTextColors(tabTextColor, backgroundColor);

        FrameLayout adContainer = rootView.findViewById(R.id.adContainer);
        initAdView(adContainer);

        return rootView;
    }

    private void createTabs() {
        // Reload the news and the page adapter
        updatePageAdapter();

        if (mViewPager != null && mTabLayout != null) {
            mViewPager.setAdapter(mPageAdapter);

            // Creates one tab per adapter page, using the page titles.
            mTabLayout.setupWithViewPager(mViewPager);
            // Removes the listener from an earlier resume, so listeners do not pile up and track
            // the same page change more than once.
            if (mPageChangeListener != null) {
                mViewPager.removeOnPageChangeListener(mPageChangeListener);
            }
            mPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Guards against a page index beyond the adapter's current count before
                    // getItem is called.
                    if (mPageAdapter != null && mPageAdapter.getCount() > position) {
                        trackPage(mPageAdapter.getItem(position));
                    }
                }
            };
            mViewPager.addOnPageChangeListener(mPageChangeListener);

            // Reload the current page
            mViewPager.setCurrentItem(mViewPager.getCurrentItem());

            // Set the current page of this fragment
            mViewPager.setCurrentItem(position);
        }
        if (mTabLayout != null && mPageAdapter != null) {
            mTabLayout.setOnTabSelectedListener(this);

            // Set the tracking on the first fragment
            if (mPageAdapter != null && mPageAdapter.getCount() > 0) {
                // Tracks the first page each time the tabs are set up.
                trackPage(mPageAdapter.getItem(0));
            }
        }
    }

    /**
     * Creates the adapter once and keeps it across resumes. It fills the pages when none exist yet
     * or when the filter reports a change. mTabLayout is used here without a null check, so
     * onCreateView must have run first.
     */
    private void updatePageAdapter() {
        // Create the adapter to switch between the different fragments
        if (mPageAdapter == null) {
            mPageAdapter = new NewsViewPagerAdapter(getChildFragmentManager());
        }

        // When the filter changes, reset the news pages
        if (mSocialNewsPage == null || getFilter().isModified()) {
            FairConfiguration fairConfiguration = getFairConfiguration();

            // Uses an empty title when no fair configuration is loaded.
            String title = (fairConfiguration != null) ? fairConfiguration.getTitle() : "";
            mSocialNewsPage = mPageAdapter.addNewsPage(title, "news", true);

            // Show the social media activity
            MesseFrankfurtApp fairApp = getFairApp();
            if (fairApp != null) {
                // Assumes the app's data model manager is present at this point.
                LinkedHashMap<String, News> news = fairApp.getDataModelManager().getNews();
                if (news != null && news.size() > 0) {
                    if (fairConfiguration != null) {
                        // Filter only social media feeds that are displayed on this fair
                        ArrayList<String> sources = fairConfiguration.getTypeOrder();
                        if (sources != null) {
                            getFilter().setFacebook(sources.contains("facebook") && getFilter().isFacebook());
                            getFilter().setTwitter(sources.contains("twitter") && getFilter().isTwitter());
                            getFilter().setInstagram(sources.contains("instagram") && getFilter().isInstagram());
                            getFilter().setPinterest(sources.contains("pinterest") && getFilter().isPinterest());
                            getFilter().setYouTube(sources.contains("youtube") && getFilter().isYouTube());
                            getFilter().setXing(sources.contains("xing") && getFilter().isXing());
                        }
                    }

                    // Only the map's values are used; filtering and sorting work on the resulting
                    // list.
                    List<INews> filteredNews = getFilter().getFilteredList(news.values());
                    NewsFilter.sortNews(filteredNews, true);
                    mSocialNewsPage.setNewsList(filteredNews);
                }
                List<INews> listExhibitorNews = fairApp.getDataModelManager().getExhibitorNews();
                // Tabs are shown only when exhibitor news exist; otherwise the social page stands
                // alone and the tab bar is hidden.
                if (listExhibitorNews != null && listExhibitorNews.size() > 0) {
                    NewsFilter.sortNews(listExhibitorNews, false);
                    String exhibitorPageTitle = getString(R.string.news_exhibitor);

                    mExhibitorNewsPage = mPageAdapter.addNewsPage(exhibitorPageTitle, "exhibitors", false);

                    mExhibitorNewsPage.setNewsList(listExhibitorNews);
                    mTabLayout.setVisibility(View.VISIBLE);
                } else {
                    mTabLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Falls back to a fresh filter instead of null, so the chained calls above never meet a null
     * filter.
     */
    private NewsFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getNewsFilter();
        }
        return new NewsFilter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tabs are built only when this fragment sits inside MainActivity.
        if (getLifecycleActivity() instanceof MainActivity) {
            createTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mViewPager != null) {
            // Save the position to show the same page when the app resumes again
            position = mViewPager.getCurrentItem();
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration fairConfiguration = activity.getFairConfiguration();
        if (fairConfiguration != null) {
            return fairConfiguration.getTitle("news");
        }
        return null;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only tabs with an icon are tinted, and only for those does this handler switch the page.
        if (tab != null && tab.getIcon() != null) {
            tab.getIcon().setColorFilter(mTabColorSelectedFilter);
            mViewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if (tab != null && tab.getIcon() != null) {
            tab.getIcon().setColorFilter(mTabColorFilter);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    protected int getMasterTagId() {
        // Ad tag id for the news screen, read from the ad_news integer resource.
        Resources res = getResources();
        return res.getInteger(R.integer.ad_news);
    }
}

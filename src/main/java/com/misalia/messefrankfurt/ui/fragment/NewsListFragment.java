/*
 * Shows one news page, handed in through setNews, as a pull-to-refresh list of cards, or a
 * placeholder when the page has no items. onResume rebuilds the adapter from the stored page, so
 * setNews has to run before the fragment resumes for any cards to appear. A pull-down calls
 * startSync, which shows the refresh indicator and runs the inherited update check. The check
 * reports back through onCheckForUpdatesFinished, which ends the indicator with a message. The
 * pull-down listener is attached in onResume and detached in onPause. Card taps open a news link,
 * an exhibitor download or the filter screen, depending on the item's type.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.NewsCardAdapter;
import com.misalia.messefrankfurt.ui.adapter.NewsViewPagerAdapter;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

/**
 * Shows a list of news
 */
public class NewsListFragment extends AbstractBaseFragment implements IListContent.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {

    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    /**
     * Highlight color, read once when the view is created; it tints both the placeholder image and
     * the placeholder title.
     */
    private int color;
    private View mPlaceholderLayout;
    private NewsCardAdapter mAdapter;
    /**
     * Page data set by the parent through setNews; while it is null, createList returns early and
     * nothing is shown.
     */
    private NewsViewPagerAdapter.NewsPage mNewsPage;

    private PullToRefreshRecyclerview mRecyclerView;


    public NewsListFragment() {
    }

    public static NewsListFragment newInstance() {
        return new NewsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        color = getHighlightColor();

        // Get a reference to the RecyclerView
        mRecyclerView = rootView.findViewById(R.id.newsList);

        // Changes in content may change the size of the RecyclerView
        mRecyclerView.setHasFixedSize(false);

        // Use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        // Save the RecyclerView's state
        mRecyclerView.setSaveEnabled(true);

        mPlaceholderLayout = rootView.findViewById(R.id.placeholderLayout);

        mPlaceholderImage = (ImageView) rootView.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);

        mPlaceholderTitle = (TextView) rootView.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);

        return rootView;
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // The update check can finish after the view is gone or after the fragment has left its
        // activity, so in that case the indicator update is skipped.
        if (mRecyclerView != null && isAdded()) {
            String err = getMessageForPullToRefresh(error);
            mRecyclerView.syncHasFinished(err);
        }
    }

    public void setNews(NewsViewPagerAdapter.NewsPage newsPage) {
        mNewsPage = newsPage;
    }

    /**
     * Moves the refresh header within the list. Any position above 0 reserves row 0 for the
     * filter-button entry, and position 0 drops it. For example, position 1 puts the filter row at
     * index 0 and the refresh view at index 1.
     */
    public void setPullToRefreshPosition(int position) {
        if (mRecyclerView != null) {
            if (mAdapter != null) {
                mAdapter.removeAllTopContent();
                if (position > 0) mAdapter.setTopContent(0, new SpecialListContent("NewsFilter"));
                // The top content was swapped without per-item notifications, so the whole list
                // must be redrawn.
                mAdapter.notifyDataSetChanged();
            }
            mRecyclerView.setPullToRefreshViewPosition(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is rebuilt from the page's current list on every resume, so the screen
        // reflects whatever list the page holds at that moment.
        createList();

        if (mRecyclerView != null) {
            mRecyclerView.setPullDownToSyncListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }
    }

    /**
     * Returns null when no data model manager is available, so callers must check the result.
     */
    public NewsFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getNewsFilter();
        }
        return null;
    }

    /**
     * Needs the view, the page and the app. If the list is non-empty, a new adapter replaces the
     * placeholder; if it is empty or null, the placeholder is shown instead.
     */
    private void createList() {
        MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView == null || mNewsPage == null || app == null) return;

        if (mNewsPage.getNewsList() != null && mNewsPage.getNewsList().size() > 0) {
            mAdapter = new NewsCardAdapter(app, mNewsPage.getNewsList(), this, R.layout.card_news_layout, getHighlightColor());
            mPlaceholderLayout.setVisibility(View.GONE);

            if (mNewsPage.hasFilterButton()) {
                mAdapter.setTopContent(0, new SpecialListContent("NewsFilter"));
                // With the filter row at index 0, the refresh view has to sit at index 1 so the
                // two rows do not overlap.
                mRecyclerView.setPullToRefreshViewPosition(1);
            } else {
                mRecyclerView.setPullToRefreshViewPosition(0);
            }

            mRecyclerView.setAdapter(mAdapter);
            return;
        }
        mPlaceholderLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListContentClick(IListContent content) {
        if (content instanceof News) {
            News news = (News) content;
            String title = createNewsTitle(news);
            openLink(news.getLink(), title);
            // The event name depends on the page's tracking key: "exhibitors" gives
            // "clickout_pressrelease", and any other key, including the empty fallback, gives
            // "clickout_news".
            trackAction("exhibitors".equals(getTrackingType()) ? "clickout_pressrelease" : "clickout_news", "18", news.getLink());
        }
        // This check is separate from the News check above, and the filter-row case is attached to
        // it as its else branch.
        if (content instanceof ExhibitorDownload) {
            ExhibitorDownload exhibitorDownload = (ExhibitorDownload) content;
            FragmentActivity activity = getLifecycleActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).openDownload(exhibitorDownload.getDownload());
            }
        } else if (content instanceof SpecialListContent && content.getContentType().equals("NewsFilter")) {
            showFragment(NewsFilterFragment.class, null);
        }
    }

    @Override
    public void onListContentClick(String contentType, String syncKey, IListContent content) {
        if (TextUtils.isEmpty(contentType) == false && content instanceof ExhibitorDownload) {
            Bundle params = new Bundle();
            params.putString("id", contentType);
            showFragment(ExhibitorDetailsFragment.class, params);
        }
    }

    /**
     * Falls back to an empty string when no page has been set.
     */
    public String getTrackingType() {
        if (mNewsPage != null) return mNewsPage.getTrackingKey();
        return "";
    }

    /**
     * Builds the link title from the item's type. It returns null when news is null or there is no
     * fair configuration. "blog" gives "Blog"; "facebook" and "twitter" get an exhibition prefix;
     * any other type gets the configured "news" title. For example, an exhibition named "Expo"
     * with R.string.on reading "on" gives "Expo on twitter".
     */
    private String createNewsTitle(INews news) {
        if (news != null) {
            DataModelManager dataModelManager = getDataModelManager();
            FairConfiguration fairConfiguration = getFairConfiguration();
            if (fairConfiguration != null) {
                // getType must not return null here, because equals is called on it directly.
                if (news.getType().equals("blog")) {
                    return "Blog";

                } else if (news.getType().equals("facebook")) {
                    String prefix = "";
                    // Without a data model manager, the prefix stays empty and the title is just
                    // "facebook".
                    if (dataModelManager != null) prefix = dataModelManager.getExhibition().getName() + " " + getString(R.string.on) + " ";
                    return prefix + "facebook";

                } else if (news.getType().equals("twitter")) {
                    String prefix = "";
                    if (dataModelManager != null) prefix = dataModelManager.getExhibition().getName() + " " + getString(R.string.on) + " ";
                    return prefix + "twitter";
                }
                // If the news type was not recognized, then use the translation of "news"
                return fairConfiguration.getTitle("news");
            }
        }
        return null;
    }

    @Override
    public void startSync() {
        if (mRecyclerView != null) mRecyclerView.startSync(getString(R.string.searching_new_content));
        checkForUpdates();
    }
}

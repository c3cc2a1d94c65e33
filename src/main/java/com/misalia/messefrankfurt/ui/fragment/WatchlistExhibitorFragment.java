/*
 * Shows the user's watch-listed exhibitors inside the watch list tabs, filtered and sorted by the
 * exhibitor watch-list filter that DataModelManager keeps. loadData resolves watch-list entries to
 * exhibitors, removes entries that can no longer be loaded, applies the filter, picks the
 * empty-state placeholder and optionally regroups by special. Watch-list changes made elsewhere
 * remove rows while the fragment is resumed. Pull-down sync callbacks come from the parent tabs
 * fragment and reload the list when a sync ends. The sort choices "individually" and "special" get
 * their own handling for the reorder screen, button labels and sections.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchlistExhibitorFragment extends ExhibitorListFragment implements FavoriteManager.OnWatchListChangeListener,
        WatchListTabsFragment.OnPullToRefreshSyncListener {

    /**
     * Cached filter, fetched lazily by getFilter and cleared in init.
     */
    private WatchListExhibitorFilter mFilter;

    public static WatchlistExhibitorFragment newInstance() {
        return new WatchlistExhibitorFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.addOnWatchListChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        // Unregisters before calling super.onPause, the mirror of onResume, which registers after
        // super.onResume.
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }
        super.onPause();
    }

    @Override
    protected void init() {
        // Clearing the cache first makes loadData read the manager's current filter.
        mFilter = null;
        loadData();
    }

    @Override
    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        Fragment parent = getParentFragment();
        return parent instanceof WatchListTabsFragment ? (WatchListTabsFragment) parent : null;
    }

    @Override
    public WatchListExhibitorFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            mFilter = dataModelManager == null ? null : dataModelManager.getExhibitorWatchlistFilter();
        }
        return mFilter;
    }

    @Override
    protected void storeFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeExhibitorWatchListFilter();
        }
    }

    protected static List<Exhibitor> getFavorites(FavoriteManager favoriteManager, DataModelManager dataModelManager) {
        List<Exhibitor> exhibitors = new ArrayList<>();
        // Only "Exhibitor" entries are read, and each is looked up by sync key. Deleted entries
        // are skipped, and entries that cannot be loaded are removed from the watch list with
        // false as the third argument.
        WatchListItem.WatchList watchList = new WatchListItem.WatchList(favoriteManager.getWatchList("Exhibitor"));
        for (WatchListItem watchListItem : watchList) {
            if (!watchListItem.isDeleted()) {
                Exhibitor exhibitor = dataModelManager.getExhibitorBySyncKey(watchListItem.getId());
                if (exhibitor != null) {
                    exhibitors.add(exhibitor);
                } else {
                    // if content can't be loaded remove item from watch list
                    favoriteManager.removeItem(watchListItem.getId(), watchListItem.getContentType(), false);
                }
            }
        }
        return exhibitors;
    }

    @Override
    protected void loadData() {
        // Without an activity, nothing is loaded and setExhibitors is not called.
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        List exhibitors = null;

        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(activity);
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(activity);
        if (favoriteManager != null && dataModelManager != null) {
            List favorites = getFavorites(favoriteManager, dataModelManager);
            // The filtered result is copied into a new ArrayList. That copy is passed to
            // setExhibitors unless the special sort replaces it.
            exhibitors = new ArrayList<>(getFilter().getFilteredList(favorites, favoriteManager));

            // An empty watch list shows the "no favorites" texts. If the filter removes every
            // entry, "not found" is shown with -1 as the message.
            if (favorites.size() == 0) {
                initPlaceholder(R.string.favorites_exhibitors_no_content, R.string.favorites_exhibitors_no_content_sub);
            } else if (exhibitors.size() == 0){
                initPlaceholder(R.string.exhibitor_not_found, -1);
            }

            // Regrouping by special happens after the placeholder is chosen, and only when the app
            // object is available.
            if (getFairApp() != null) {
                if ("special".equals(getFilter().getSortOrder())) {
                    exhibitors = getFilter().sortExhibitorsBySpecial(exhibitors, getFairApp());
                }
            }
        }
        setExhibitors(exhibitors);
    }

    @Override
    protected void showSortDialog() {
        // Five options; each is checked when its key equals the value from getSortOrder(1).
        String sortOrder = getFilter().getSortOrder(1);
        List<SortItem> items = new ArrayList<>();
        items.add(new SortItem("name", getString(R.string.sort_az), "name".equals(sortOrder)));
        items.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(sortOrder)));
        items.add(new SortItem("country", getString(R.string.sort_country), "country".equals(sortOrder)));
        items.add(new SortItem("special", getString(R.string.sort_specials), "special".equals(sortOrder)));
        items.add(new SortItem("individually", getString(R.string.sort_individuell), "individually".equals(sortOrder)));
        showSortDialog(items);
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        setSort(item.getKey());
        trackPage(this);
    }

    @Override
    protected void setSort(String sortOrder) {
        // The order is set on the filter before the reorder screen opens or the list reloads. Then
        // the label is updated and the filter is persisted. For "individually" the list is not
        // reloaded here.
        getFilter().setSortOrder(sortOrder);

        if ("individually".equals(sortOrder)) {
            onSortReorder();
        } else {
            loadData();
        }

        updateSortButton();
        storeFilter();
    }

    @Override
    protected void updateSortButton() {
        // "individually" and "special" get fixed labels; every other order uses the superclass
        // label.
        String sortOrder = getFilter().getSortOrder();
        if ("individually".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_individuell);
        } else if ("special".equals(sortOrder)) {
            updateSortButtonText(R.string.sort_specials);
        } else {
            super.updateSortButton();
        }
    }

    @Override
    protected void setSectionsEnabled(boolean enabled, boolean showWithoutHeader) {
        // "individually" turns sections off. "special" always turns them on with false for
        // showWithoutHeader. Only the other orders pass the arguments through.
        String sortOrder = getFilter().getSortOrder();
        if ("individually".equals(sortOrder)) {
            super.setSectionsEnabled(false, false);
        } else if ("special".equals(sortOrder)){
            super.setSectionsEnabled(true, false);
        } else {
            super.setSectionsEnabled(enabled, showWithoutHeader);
        }
    }

    private void onSortReorder() {
        // re-order mode for all exhibitors
        WatchlistReorderFragment watchlistReorderFragment = WatchlistReorderFragment.newInstance("Exhibitor");
        showFragment(watchlistReorderFragment);
    }

    @Override
    public void onWatchListChanged(String syncKey, boolean local) {
        // Changes with local true are ignored. Every matching row is reported to the adapter
        // before it is removed from the list, and the placeholder then follows the adapter's
        // remaining count.
        if (!local && getExhibitors() != null && getAdapter() != null) {
            // remove item
            Iterator<IListContent> iterator = getExhibitors().iterator();
            while (iterator.hasNext()) {
                IListContent content = iterator.next();
                if (syncKey.equals(content.getSyncKey())) {
                    getAdapter().notifyItemRemoved(content);
                    iterator.remove();
                }
            }

            // update placeholder
            if (getAdapter().getItemCount() == 0) {
                initPlaceholder(R.string.favorites_exhibitors_no_content, R.string.favorites_exhibitors_no_content_sub);
                showPlaceholderLayout();
            } else {
                hidePlaceholderLayout();
            }
        }
    }

    @Override
    protected void onFilterButtonPressed() {
        // Opens the watch-list filter variant, whose apply step pops back to
        // WatchListTabsFragment.
        ExhibitorFilterFragment filterFragment = WatchlistExhibitorFilterFragment.newInstance();
        showFragment(filterFragment);
    }

    @Override
    protected void initPullDown() {
        super.initPullDown();

        Fragment parent = getParentFragment();
        MesseFrankfurtApp app = getFairApp();
        // Wired only inside WatchListTabsFragment with an app object. A running sync shows its
        // label. When offline, an immediate start and end shows the no-connection message and
        // reloads the data.
        if (parent instanceof WatchListTabsFragment && app != null) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment) parent;
            tabsFragment.addOnPullToRefreshSyncListener(this);
            if (tabsFragment.isSyncing()) {
                startSync(getString(R.string.watchlist_sync));
            } else if (!app.isNetworkAvailable()) {
                startSync(null);
                endSync(getString(R.string.watchlist_alert_no_connection));
            }
        }
    }

    @Override
    protected void removePullDown() {
        // Unregisters from the tabs fragment before the superclass removes the pull-down.
        Fragment parent = getParentFragment();
        if (parent instanceof WatchListTabsFragment) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment) parent;
            tabsFragment.removeOnPullToRefreshListener(this);
        }
        super.removePullDown();
    }

    @Override
    public void startSync(String label) {
        startRecyclerViewSync(label);
    }

    @Override
    public void endSync(String message) {
        finishRecyclerViewSync(message);

        // The reload after a sync is posted to the main thread through runOnUiThread.
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(this::loadData);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // no menu item
    }

    @Override
    protected int getMasterTagId() {
        // no master
        return -1;
    }

    @Override
    protected void loadTopBox() {
        // no top box
    }

    /**
     * All placeholders share the empty-favourites image; only the texts change.
     */
    private void initPlaceholder(@StringRes int title, @StringRes int message) {
        initPlaceholderLayout(R.drawable.img_empty_favourites, title, message);
    }
}

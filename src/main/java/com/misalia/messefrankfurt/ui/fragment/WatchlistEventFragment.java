/*
 * Shows the user's watch-listed plain events and exhibitor events inside the watch list tabs,
 * filtered and sorted by the event watch-list filter that DataModelManager keeps. loadData turns
 * watch-list entries into event models, removes entries whose content can no longer be found,
 * applies the filter and picks the empty-state placeholder. While resumed, the fragment listens
 * for watch-list changes and drops entries that were changed elsewhere. While the pull-down is set
 * up, it listens to the parent tabs fragment for sync start and end, and reloads after each sync.
 * Choosing the "individually" sort opens a reorder screen instead of reloading.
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
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.WatchListEventFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchlistEventFragment extends EventListFragment implements FavoriteManager.OnWatchListChangeListener,
        WatchListTabsFragment.OnPullToRefreshSyncListener {

    /**
     * Cached filter, fetched lazily from DataModelManager by getFilter and cleared in init.
     */
    private WatchListEventFilter mFilter;

    public static WatchlistEventFragment newInstance() {
        return new WatchlistEventFragment();
    }

    @Override
    protected void init() {
        // Clearing the cache makes the next getFilter call read the filter from DataModelManager
        // again.
        mFilter = null;

        // init placeholder
        initPlaceholder(R.string.favorites_events_no_content, R.string.favorites_events_no_content_sub);
    }

    @Override
    public WatchListEventFilter getFilter() {
        // If no DataModelManager is available the field stays null, so a later call tries the
        // lookup again.
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            mFilter = dataModelManager == null ? null : dataModelManager.getEventWatchlistFilter();
        }

        return mFilter;
    }

    private void saveFilter() {
        // Called at the end of every sort change so the chosen order is persisted by the manager.
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeEventWatchListFilter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so watch-list changes reach this fragment only
        // while it is resumed.
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.addOnWatchListChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }
    }

    /**
     * Plain events are collected first, then exhibitor events, so before filtering all "Event"
     * entries come ahead of all "ExhibitorEvent" entries. As a side effect, entries whose content
     * cannot be loaded are removed from the watch list.
     */
    protected static List<IEvent> getFavorites(FavoriteManager favoriteManager, DataModelManager dataModelManager) {
        ArrayList<IEvent> events = new ArrayList<>();
        AddFromWatchList(events, favoriteManager, dataModelManager, "Event");
        AddFromWatchList(events, favoriteManager, dataModelManager, "ExhibitorEvent");

        return events;
    }

    private static void AddFromWatchList(ArrayList<IEvent> events, FavoriteManager favoriteManager, DataModelManager dataModelManager, String contentType) {
        // Entries marked deleted are skipped; any other entry whose model resolves to null is
        // removed from the watch list, passing false as the third argument.
        WatchListItem.WatchList watchList = new WatchListItem.WatchList(favoriteManager.getWatchList(contentType));
        for (WatchListItem watchListItem : watchList) {
            if (!watchListItem.isDeleted()) {
                IEvent event = getModel(dataModelManager, watchListItem);
                if (event != null) {
                    events.add(event);
                } else {
                    // if content can't be loaded remove item from watch list
                    favoriteManager.removeItem(watchListItem.getId(), watchListItem.getContentType(), false);
                }
            }
        }
    }

    /**
     * Both lookups use the item id: plain events by id, exhibitor events by sync key. A null item
     * or any other content type yields null, which AddFromWatchList treats as unloadable and
     * removes.
     */
    private static IEvent getModel(DataModelManager dataModelManager, WatchListItem watchListItem) {
        if (watchListItem != null) {
            String contentType = watchListItem.getContentType();
            if ("Event".equals(contentType)) {
                return dataModelManager.getEvent(watchListItem.getId());
            } else if ("ExhibitorEvent".equals(contentType)) {
                return dataModelManager.getExhibitorEventBySyncKey(watchListItem.getId());
            }
        }
        return null;
    }

    @Override
    protected int getMasterTagId() {
        // no master
        return -1;
    }

    @Override
    protected void loadData() {
        // Returns without touching the list when the fragment has no activity.
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        // Stays null when either manager is missing, and setEvents is then called with null.
        List<IEvent> events = null;

        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(activity);
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(activity);
        if (favoriteManager != null && dataModelManager != null) {
            List<IEvent> favorites = getFavorites(favoriteManager, dataModelManager);
            events = getFilter().getFilteredEvents(favorites, favoriteManager);

            // An empty watch list gets the "no favorites" title and subtitle. If the watch list
            // has entries but the filter leaves none, "not found" is shown with -1 as the message;
            // for example, 3 favorites filtered down to 0 take the second branch.
            if (favorites.size() == 0) {
                initPlaceholder(R.string.favorites_events_no_content, R.string.favorites_events_no_content_sub);
            } else if (events.size() == 0){
                initPlaceholder(R.string.events_not_found, -1);
            }
        }
        setEvents(events);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // no menu
    }

    @Override
    protected void showSortDialog() {
        // Four options, time, location, program and individually; each one is checked when its key
        // equals the current sort order.
        String sortOrder = getFilter().getSortOrder();
        List<SortItem> items = new ArrayList<>();
        items.add(new SortItem("time", getString(R.string.sort_time), "time".equals(sortOrder)));
        items.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(sortOrder)));
        items.add(new SortItem("program", getString(R.string.sort_program), "program".equals(sortOrder)));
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
        // The sort order is set on the filter first, so the reload or reorder screen sees it. Then
        // the button label is updated and the filter is persisted. For "individually" the list is
        // not reloaded here.
        getFilter().setSortOrder(sortOrder);

        if ("individually".equals(sortOrder)) {
            onSortReorder();
        } else {
            loadData();
        }

        updateSortButton();
        saveFilter();
    }

    @Override
    protected void updateSortButton() {
        // Only "individually" needs its own label; every other order falls back to the superclass
        // label.
        if ("individually".equals(getFilter().getSortOrder())) {
            updateSortButtonText(R.string.sort_individuell);
        } else {
            super.updateSortButton();
        }
    }

    private void onSortReorder() {
        // re-order mode for all events
        WatchlistReorderFragment watchlistReorderFragment = WatchlistReorderFragment.newInstance("Event");
        showFragment(watchlistReorderFragment);
    }

    @Override
    protected void onFilterButtonPressed() {
        showFragment(WatchListEventFilterFragment.newInstance());
    }

    @Override
    protected void initPullDown() {
        super.initPullDown();

        // Sync callbacks are wired only when the fragment is hosted in WatchListTabsFragment and
        // the app object exists. A sync that is already running shows its label at once. When
        // offline, startSync followed immediately by endSync shows the no-connection message, and
        // endSync also triggers loadData.
        Fragment parent = getParentFragment();
        MesseFrankfurtApp app = getFairApp();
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
        // Counterpart of initPullDown: unregisters from the tabs fragment before the superclass
        // tears the pull-down down.
        Fragment parent = getParentFragment();
        if (parent instanceof WatchListTabsFragment) {
            WatchListTabsFragment tabsFragment = (WatchListTabsFragment) parent;
            tabsFragment.removeOnPullToRefreshListener(this);
        }
        super.removePullDown();
    }

    @Override
    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        // The parent tabs fragment handles the pull gesture; outside it there is no listener.
        Fragment parent = getParentFragment();
        return parent instanceof WatchListTabsFragment ? (WatchListTabsFragment) parent : null;
    }

    @Override
    public void startSync(String label) {
        startRecyclerViewSync(label);
    }

    @Override
    public void endSync(String message) {
        finishRecyclerViewSync(message);

        // runOnUiThread makes the reload run on the main thread, whatever thread reported the end
        // of the sync.
        Activity activity = getLifecycleActivity();
        if (activity != null) {
            activity.runOnUiThread(this::loadData);
        }
    }

    @Override
    public void onWatchListChanged(String syncKey, boolean modifiedLocal) {
        // Only changes with modifiedLocal false are handled. Every event with a matching sync key
        // is reported to the adapter and then removed from the backing list. The placeholder is
        // then shown or hidden based on the adapter's remaining item count.
        if (getEvents() != null && getAdapter() != null && !modifiedLocal) {
            // remove item
            Iterator<IEvent> iterator = getEvents().iterator();
            while (iterator.hasNext()) {
                IEvent event = iterator.next();
                if (syncKey.equals(event.getSyncKey())) {
                    getAdapter().notifyItemRemoved(event);
                    iterator.remove();
                }
            }

            // update placeholder
            if (getAdapter().getItemCount() == 0) {
                initPlaceholder(R.string.favorites_events_no_content, R.string.favorites_events_no_content_sub);
                showPlaceholderLayout();
            } else {
                hidePlaceholderLayout();
            }
        }
    }

    @Override
    protected void setSectionsEnabled(boolean enabled, boolean showWithoutHeader) {
        // With the "individually" order, sections are always turned off, whatever the arguments
        // say.
        if ("individually".equals(getFilter().getSortOrder())) {
            super.setSectionsEnabled(false, false);
        } else {
            super.setSectionsEnabled(enabled, showWithoutHeader);
        }
    }

    /**
     * Every placeholder uses the empty-favourites image; only the texts differ.
     */
    private void initPlaceholder(@StringRes int title, @StringRes int message) {
        initPlaceholderLayout(R.drawable.img_empty_favourites, title, message);
    }
}

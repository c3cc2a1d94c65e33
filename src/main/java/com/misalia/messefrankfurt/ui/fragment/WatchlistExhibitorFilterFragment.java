/*
 * Filter pages for the exhibitor watch list, built on ExhibitorFilterFragment with offline search,
 * the watch list's own filter and the watch list's specials. Each nested filter level is a new
 * instance of this class, and each reads its filter from DataModelManager. Applying persists the
 * filter and pops back to the tabs fragment.
 */
package com.misalia.messefrankfurt.ui.fragment;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.WatchListExhibitorFilter;

import java.util.LinkedHashMap;

public class WatchlistExhibitorFilterFragment extends ExhibitorFilterFragment  {

    private WatchListExhibitorFilter mFilter;

    public static WatchlistExhibitorFilterFragment newInstance() {
        WatchlistExhibitorFilterFragment fragment = new WatchlistExhibitorFilterFragment();
        // Nested pages are also created through newInstance, so every level searches offline.
        fragment.setSearchMode(ExhibitorFilter.SEARCH_MODE_OFFLINE);
        return fragment;
    }

    @Override
    protected void showNextFilterPage(FilterItem item) {
        // Choosing the item that is already shown opens no new page.
        if (item != getCurrentFilterItem()) {
            WatchlistExhibitorFilterFragment fragment = newInstance();
            fragment.setFilter(item);
            showFragment(fragment);
        }
    }

    @Override
    protected WatchListExhibitorFilter getFilter() {
        // Without a DataModelManager, a fresh filter is used that is never stored.
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                mFilter = dataModelManager.getExhibitorWatchlistFilter();
            } else {
                mFilter = new WatchListExhibitorFilter();
            }
        }
        return mFilter;
    }

    @Override
    protected void onApplyFilter() {
        storeExhibitorWatchListFilter();
        popToFragment(WatchListTabsFragment.class);
    }

    @Override
    protected void resetFilterChanges() {
        // Only the top-level page, which has no current filter item, resets anything. It clears
        // the manager's filter, drops the cache so getFilter fetches again, and persists the
        // result. Nested pages leave the filter as it is.
        if (getCurrentFilterItem() == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                dataModelManager.setExhibitorWatchListFilter(null);
                mFilter = null;
                storeExhibitorWatchListFilter();
            }
        }
    }

    private void storeExhibitorWatchListFilter() {
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        if (dataModelManager != null) {
            dataModelManager.storeExhibitorWatchListFilter();
        }
    }

    @Override
    protected LinkedHashMap<String, Special> getRelevantSpecials(DataModelManager dataModelManager) {
        return dataModelManager.getRelevantWatchlistSpecials();
    }
}

/*
 * Shows the favorited sessions with a sort button as the first row, and keeps the list in step
 * with watch-list removals and with pull-to-sync from the parent tabs fragment. onResume registers
 * with a parent WatchListTabsFragment and reflects its sync state, then the instance loadData
 * registers for watch-list changes and rebuilds the list through the static loadData and setData.
 * onPause undoes those registrations. The sort choice is written to the shared WatchListFilter.
 * Choosing "individually" opens WatchlistReorderFragment, and any other choice reloads the list in
 * the new order. endSync reloads the list once a sync ends.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.WatchListFilter;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.adapter.FavoriteStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatchlistSessionFragment extends AbstractBaseFragment
        implements IListContent.OnClickListener, FavoriteManager.OnWatchListChangeListener,
        WatchListTabsFragment.OnPullToRefreshSyncListener {

    /**
     * Fixed to "Session" by the constructor; it takes no arguments.
     */
    private final String mContentType;
    private FavoriteStickyViewAdapter mAdapter;
    private FastScrollRecyclerView mRecyclerView;
    /**
     * Shared with the adapter. onWatchListChanged removes entries from it directly.
     */
    private List<IListContent> mItems;
    private StickyHeaderDecoration mDecor;
    /**
     * The top row that opens the sort dialog. It is rebuilt in each setData so its label follows
     * the current sort order.
     */
    private SpecialListContent mSortButton;

    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceHolderTitle;
    private TextView mPlaceholderSubTitle;

    public WatchlistSessionFragment() {
        mContentType = "Session";
    }

    public static WatchlistSessionFragment newInstance() {
        return new WatchlistSessionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watch_list, container, false);
        mRecyclerView = rootView.findViewById(R.id.watchList);
        int accentColor = getPrimaryColor();
        mRecyclerView.setPopupBgColor(accentColor);
        mRecyclerView.setThumbColor(accentColor);

        mRecyclerView.setHasFixedSize(true);

        if (getContext() != null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
            mRecyclerView.setLayoutManager(layoutManager);

            DividerDecoration divider = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            // Index 0 leaves room for the sticky header decoration that setData inserts at index
            // 1.
            mRecyclerView.addItemDecoration(divider, 0);
        }

        int accentColorDark = getHighlightColor();

        mPlaceholderLayout = rootView.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = rootView.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(accentColorDark);

        mPlaceHolderTitle = rootView.findViewById(R.id.placeholderTitle);
        mPlaceHolderTitle.setTextColor(accentColorDark);

        mPlaceholderSubTitle = rootView.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(accentColorDark);

        mPlaceHolderTitle.setText(getString(R.string.favorites_no_sessions));
        mPlaceholderSubTitle.setText(getString(R.string.favorites_no_sessions_subtext));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        MesseFrankfurtApp fairApp = getFairApp();

        // Sync handling applies only when the fragment is hosted inside WatchListTabsFragment and
        // the app object is available.
        if (parent instanceof WatchListTabsFragment && fairApp != null) {
            WatchListTabsFragment tabs = (WatchListTabsFragment) parent;
            tabs.addOnPullToRefreshSyncListener(this);
            if (tabs.isSyncing()) {
                startSync(getString(R.string.watchlist_sync));
            } else if (!fairApp.isNetworkAvailable()) {
                startSync(null);
                endSync(getString(R.string.watchlist_alert_no_connection));
            }

            if (mRecyclerView != null) {
                mRecyclerView.setPullDownToSyncListener(tabs);
                mRecyclerView.setPullToRefreshViewPosition(1);
            }
        }

        // Runs even without a tabs parent, so the list still loads when shown elsewhere.
        loadData();
    }

    /**
     * Removes what onResume and loadData registered, so a paused fragment gets no watch-list or
     * sync callbacks. This happens before super.onPause.
     */
    @Override
    public void onPause() {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.removeOnWatchListChangeListener(this);
        }

        Fragment parent = getParentFragment();
        if (parent instanceof WatchListTabsFragment) {
            ((WatchListTabsFragment) parent).removeOnPullToRefreshListener(this);
        }

        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }

        super.onPause();
    }

    private void loadData() {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        // Registering before loading means removals made after this point reach
        // onWatchListChanged. This runs again on every reload, from onResume, endSync and sort
        // changes.
        if (isAdded() && favoriteManager != null) {
            favoriteManager.addOnWatchListChangeListener(this);
            List<IListContent> items = loadData(getLifecycleActivity(), mContentType);
            this.setData(items);
        }
    }

    /**
     * Every entry is resolved as a session, whatever its own content type. An unresolved entry is
     * kept only if it has a display title. Missing managers or a null type give an empty list.
     */
    public static List<IListContent> loadData(Activity activity, String content_type) {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(activity);
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(activity);

        List<IListContent> items = new ArrayList<>();

        if (favoriteManager == null || dataModelManager == null || content_type == null) {
            return items;
        }

        WatchListItem.WatchList list = new WatchListItem.WatchList(
                favoriteManager.getWatchList(content_type));

        for (WatchListItem item : list) {
            if (item.isDeleted()) {
                continue;
            }
            Session model = dataModelManager.getSession(item.getId());
            if (model != null) {
                item.setItem(model);
            } else {
                if (TextUtils.isEmpty(item.getDisplayTitle())) {
                    continue;
                }
            }

            items.add(item);
        }

        return items;
    }

    /**
     * The adapter is created once and afterwards only given the new list, unlike in the reorder
     * screen. The sort button row and the sticky decoration are replaced on every call. The
     * placeholder is shown exactly when items is empty.
     */
    public void setData(List<IListContent> items) {
        mItems = items;

        WatchListFilter filter = getFilter();
        final MesseFrankfurtApp fairApp = getFairApp();
        if (mRecyclerView != null && fairApp != null) {
            // The filter orders the sessions for the stored sort order, and its result decides
            // whether the adapter shows sections.
            boolean hasGroups = filter.sortSessions(mItems);
            if (mAdapter == null) {
                mAdapter = new FavoriteStickyViewAdapter(fairApp, mItems, this,
                        R.layout.list_item_exhibitor, getHighlightColor());
            } else {
                mAdapter.setList(mItems);
                mAdapter.notifyDataSetChanged();
            }
            String order = filter.getSortOrder("Session");
            // The day is hidden only under the "time" order.
            mAdapter.setShowDay(!"time".equals(order));
            mAdapter.setShowProgram(true);
            // the header button
            String sort_order = getSortText(order);
            // The label is null for an order key that getSortText does not know.
            mSortButton = new SpecialListContent(sort_order, "TopButtonSort");

            mAdapter.setSectionsEnabled(hasGroups, false);
            // Slot 0 holds the button, and its content type "TopButtonSort" is how
            // onListContentClick tells it apart from sessions.
            mAdapter.setTopContent(0, mSortButton);

            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);

            mRecyclerView.setAdapter(mAdapter);

            // Dragging is off here; manual reordering happens in WatchlistReorderFragment.
            mAdapter.setReorderEnabled(false);

            mDecor.clearHeaderCache();
        }

        if (mPlaceholderLayout != null) {
            int visibility = items.size() > 0 ? View.GONE : View.VISIBLE;
            mPlaceholderLayout.setVisibility(visibility);
        }
    }

    /**
     * Maps a stored order key to its label and returns null for any other key. It knows more keys
     * than the four offered in the session sort dialog.
     */
    private String getSortText(String order) {
        String sort_order = null;

        if ("relevance".equals(order)) {
            sort_order = getString(R.string.sort_relevance);
        } else if ("country".equals(order)) {
            sort_order = getString(R.string.sort_country);
        } else if ("individually".equals(order)) {
            sort_order = getString(R.string.sort_individuell);
        } else if ("location".equals(order)) {
            sort_order = getString(R.string.sort_by_location);
        } else if ("name".equals(order)) {
            sort_order = getString(R.string.sort_az);
        } else if ("special".equals(order)) {
            sort_order = getString(R.string.sort_specials);
        } else if ("time".equals(order)) {
            sort_order = getString(R.string.sort_time);
        }

        return sort_order;
    }

    /**
     * Falls back to a new filter when there is no DataModelManager. Changes to that filter do not
     * last, because applyFilter needs the same manager to store them.
     */
    public WatchListFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getWatchListFilter();
        } else {
            return new WatchListFilter();
        }
    }

    @Override
    public void onListContentClick(IListContent content) {
        // The sort button opens the dialog. Every other row is forwarded to the activity when it
        // implements the listener, and otherwise ignored.
        if ("TopButtonSort".equals(content.getContentType())) {
            showSortDialog();
        } else {
            if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
                ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(content);
            }
        }
    }

    /**
     * Offers four orders, with the stored one passed as selected.
     */
    private void showSortDialog() {
        WatchListFilter filter = getFilter();
        String order = filter.getSortOrder("Session");

        List<SortItem> items = new ArrayList<>();
        items.add(new SortItem("relevance",
                getString(R.string.sort_relevance),
                "relevance".equals(order)));
        items.add(new SortItem("time",
                getString(R.string.sort_time),
                "time".equals(order)));
        items.add(new SortItem("location",
                getString(R.string.sort_by_location),
                "location".equals(order)));
        items.add(new SortItem("individually",
                getString(R.string.sort_individuell),
                "individually".equals(order)));

        showSortDialog(items);
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        super.onSortItemClick(item);
        // The order is stored before branching, so after reordering the list comes back sorted as
        // "individually".
        getFilter().setSortOrder("Session", item.getKey());
        applyFilter();
        if ("individually".equals(item.getKey())) {
            onSortReorder();
        } else {
            loadData();
            // The reload is needed because setData reads the new order from the filter.
            trackPage(this);
        }
    }

    private void onSortReorder() {
        WatchlistReorderFragment fragment = WatchlistReorderFragment.newInstance(mContentType);
        showFragment(fragment);
    }

    private void applyFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeWatchlistFilter();
        }
    }

    /**
     * Only removals are handled. Additions show up on the next load. Each entry with the removed
     * id leaves both the adapter and mItems, through the iterator so the loop stays valid.
     */
    @Override
    public void onWatchListChanged(String id, boolean add) {
        if (mItems != null && mAdapter != null && !add) {
            Iterator<IListContent> iterator = mItems.iterator();
            while (iterator.hasNext()) {
                IListContent item = iterator.next();
                if (id.equals(item.getId())) {
                    mAdapter.notifyItemRemoved(item);
                    iterator.remove();
                }
            }
            // only the sort button is left
            if (mAdapter.getItemCount() == 1) {
                // A count of 1 means only the sort button row is left, for example after the last
                // of one session is removed (count 2 to 1).
                mPlaceholderLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void startSync(final String message) {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(message);
        }
    }

    /**
     * Stops the list's sync indicator with the given message, then reloads through the activity's
     * UI thread, whichever thread endSync is called on.
     */
    @Override
    public void endSync(final String message) {
        if (mRecyclerView != null) {
            mRecyclerView.syncHasFinished(message);
        }

        Activity activity = getLifecycleActivity();
        if (activity != null) {
            // update the ui
            activity.runOnUiThread(this::loadData);
        }
    }

    public String getContentType() {
        return mContentType;
    }

    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }

    @Override
    public void onListContentClick(String key, String value, IListContent content) {
        // nothing happen
    }

}

/*
 * Shows the fair's sessions as a sorted list with sticky section headers, fast scrolling, a sort
 * selector, removable filter chips, a search query, pull-down sync and an ad container. Each
 * onResume drops the cached SessionFilter, refreshes the sort label and filter chips, then calls
 * loadData. loadData posts a Runnable that reads sessions from the DataModelManager and filters
 * them through getFilter(). The result goes to setSessions, which sorts it, rebuilds the adapter
 * and header decoration, and may scroll to today's next session. Sorting, deleting filters and
 * typing a query all change the shared mFilter and call loadData again; sort and filter changes
 * also persist it with storeSessionFilter.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Serves as the click listener for list rows, for its own sort, filter and reset-all views, and as
 * the pull-to-sync listener of the list.
 */
public class SessionListFragment extends AbstractAdFragment implements IListContent.OnClickListener, View.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {

    private final static long ONE_DAY = 24L * 60L * 60L * 1000L;

    private FastScrollRecyclerView mRecyclerView;
    /**
     * Kept so setSessions can remove the previous sticky-header decoration before adding one for
     * the new adapter.
     */
    private StickyHeaderDecoration mDecor;
    /**
     * The last list passed to setSessions; it is sorted in place there and searched by
     * scrollToToday.
     */
    private List<Session> mSessionItems;
    private SessionStickyViewAdapter mSessionAdapter;
    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mSortButton;
    private TextView mFilterButton;
    private View mSortLayout;
    private View mFilterLayout;
    private RecyclerView mFilterRecyclerView;
    /**
     * Its item count tells scrollToToday whether any filter chip is active.
     */
    private FilterRecyclerAdapter mFilterAdapter;
    private TextView mFilterResetAllView;
    /**
     * Optional external listener, called before this fragment handles any click of its own.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Filled lazily by getFilter; null means the next access fetches the filter from the
     * DataModelManager again.
     */
    private SessionFilter mFilter;


    public static SessionListFragment newInstance() {
        return new SessionListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and adds the search item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_session_list, container, false);

        mRecyclerView = (FastScrollRecyclerView) view.findViewById(R.id.sessionList);
        mRecyclerView.setPopupBgColor(getHighlightColor());
        mRecyclerView.setThumbColor(getHighlightColor());

        final DividerDecoration divider = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider).build();

        mRecyclerView.setLayoutManager( new LinearLayoutManager(getLifecycleActivity()));
        // Index 0 keeps the divider ahead of the sticky header decoration, which setSessions
        // inserts at index 1.
        mRecyclerView.addItemDecoration(divider, 0);
        
        final int color = getHighlightColor();
        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = (ImageView) view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = (TextView) view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        
        mSortButton = (TextView) view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);
        Drawable drawable = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_list_dropdown, color);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        mFilterButton = (TextView) view.findViewById(R.id.filter_button);
        Drawable drawablefilter = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(drawablefilter, null, null, null);
        
        mSortLayout = view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        // The sort border, filter border and reset-all text all route to onClick, which tells them
        // apart by view id.
        mSortLayout.setOnClickListener(this);
        
        mFilterLayout = view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);
        
        mFilterRecyclerView = (RecyclerView) view.findViewById(R.id.filter_tag_list);

        mFilterResetAllView = (TextView) view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        FrameLayout adContainer = (FrameLayout) view.findViewById(R.id.adContainer);
        initAdView(adContainer);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.options_menu_search);
        // Passes the search item to setupSearch; typed queries reach this fragment through
        // onQueryTextChange and onEditorAction.
        setupSearch(searchMenuItem);
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        if (mRecyclerView != null) {
            String message = getMessageForPullToRefresh(error);

            mRecyclerView.syncHasFinished(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRecyclerView != null) {
            // The listener is registered only once the view exists, so a pull on the list triggers
            // startSync.
            mRecyclerView.setPullDownToSyncListener(this);
        }

        // reset filter
        mFilter = null;
        // With mFilter null, getFilter fetches the filter from the DataModelManager again instead
        // of reusing the one held here; the label, chips and list are then rebuilt from it.
        updateSortButton();
        showFilterSettings();

        loadData();
    }

    @Override
    public void onPause() {
        // Leaving the page hides any loading indicator and turns the toolbar title back on.
        hideLoadingProgress();

        showToolbarTitle(true);

        super.onPause();
    }

    @Override
    public String getTitle(MainActivity tabActivity) {
        // The title comes from the fair configuration under the key "sessions"; it is null when no
        // configuration is available.
        FairConfiguration data = tabActivity.getFairConfiguration();
        if (data != null) {
            return data.getTitle("sessions");
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    private Handler mHandler;
    private Runnable mLoadDataTask;
    /**
     * Builds the load Runnable once and reuses it until a run finds a non-null session map, which
     * clears mLoadDataTask so the next call builds a fresh one. The Handler is created on the
     * first call. Later calls remove the pending instance before posting it again, so quick
     * successive query changes leave only one load queued.
     */
    protected void loadData() {

        final DataModelManager modelMgr = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        if (modelMgr != null) {
            if (mLoadDataTask == null) {
                mLoadDataTask = new Runnable() {
                    @Override
                    public void run() {
                        if (modelMgr != null) {

                            // The map's values are passed in map order to the filter. When the map
                            // is null the task is not cleared, and the next loadData reposts the
                            // same Runnable.
                            final LinkedHashMap<String,Session> list = modelMgr.getSessions();
                            if (list != null) {
                                setSessions(getFilter().getFilteredSessions(list.values()));

                                // The "no sessions found" text is set only after a real load, for
                                // the case where the filtered list is empty.
                                mPlaceholderTitle.setText(getString(R.string.sessions_no_sessions_found));

                                mLoadDataTask = null;
                            }
                        }
                    }
                };
            }
        }

        // drop a pending load and post the task again
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            mHandler.removeCallbacks(mLoadDataTask);
        }
        mHandler.post(mLoadDataTask);
    }

    /**
     * Rebuilds everything on each call rather than updating the old adapter. The location is shown
     * unless the list is sorted by location, and the day unless it is sorted by time.
     */
    private void setSessions(List<Session> sessions) {
        mSessionItems = sessions;

        MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView != null && app != null) {

            SessionFilter filter = getFilter();
            // Sorts the list in place, so mSessionItems and the adapter share the sorted order.
            filter.sort(mSessionItems, true);

            mSessionAdapter = new SessionStickyViewAdapter(app, mSessionItems, this, R.layout.list_item_session, getHighlightColor());
            mSessionAdapter.setShowLocation(!"location".equals(filter.getSortOrder()));
            mSessionAdapter.setShowDay(!"time".equals(filter.getSortOrder()));
            if (mDecor != null) {
                // Without this removal, each reload would stack another header decoration bound to
                // an old adapter.
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mSessionAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);
            mRecyclerView.setAdapter(mSessionAdapter);

            mSessionAdapter.setSectionsEnabled(true, false);

            // Clears cached header views so headers built for the previous data are not drawn
            // again.
            mDecor.clearHeaderCache();

            scrollToToday(mSessionItems);
        }

        if (mPlaceholderLayout != null) {
            // The placeholder shows only for an empty result, and is updated even when the list
            // view or app is missing.
            mPlaceholderLayout.setVisibility(sessions.size() > 0 ? View.GONE : View.VISIBLE);
        }

        Log.i("ListSize", "" + (mSessionAdapter != null ? mSessionAdapter.getItemCount() : 0));
    }

    /**
     * Scrolls only when the order is "time" and no filter chip is shown. The list moves to the
     * first session that filter.isSameDayAndFutureTime accepts for the current time. For example,
     * if the third session is the first one accepted, scrollId becomes 2 and that row is placed
     * one list_item_height below the top. When no session matches, or the match is at index 0,
     * scrollId stays 0 and nothing scrolls.
     */
    private void scrollToToday(List<Session> sessions) {
        boolean enableScroll =  sessions != null && sessions.size() > 0 && mRecyclerView != null;
        if (enableScroll && "time".equals(getFilter().getSortOrder())) {
            if (mFilterAdapter != null && mFilterAdapter.getItemCount() > 0) {
                // if any filters are active, do not scroll
                enableScroll = false;
            }
        } else {
            // only scroll to today when sorting by time
            enableScroll = false;
        }

        if (enableScroll) {
            int scrollId = 0;

            SessionFilter filter = getFilter();
            if (filter != null) {
                Date today = Calendar.getInstance().getTime();

                for (Session session : sessions) {
                    if (session != null && filter.isSameDayAndFutureTime(today, session.getParsedStartDate())) {
                        scrollId = sessions.indexOf(session);
                        break;
                    }
                }
            }

            if (scrollId > 0 && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int offset = 0;
                    Resources res = getResources();
                    if (res != null) {
                        offset = (int) res.getDimension(R.dimen.list_item_height);
                    }
                    layoutManager.scrollToPositionWithOffset(scrollId, offset);
                }
            }
        }
    }

    /**
     * Falls back to a new SessionFilter when no DataModelManager exists; that fallback is then
     * cached but cannot be persisted.
     */
    private SessionFilter getFilter() {
        if (mFilter == null) {
            DataModelManager model = getDataModelManager();
            mFilter = model != null ? model.getSessionFilter() : new SessionFilter();
        }

        return mFilter;
    }

    @Override
    public void onListContentClick(IListContent content) {
        // Row clicks are forwarded to the host activity only when it implements the listener;
        // otherwise they are ignored.
        if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(content);
        }
    }

    @Override
    public void onListContentClick(String key, String value, IListContent content) {
        // nothing here
    }

    @Override
    public void onClick(View view) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }

        int id = view.getId();
        // A null argument to deleteFilter means reset-all, clearing every filter at once.
        if (id == R.id.sort_border) {
            showSortDialog();
        } else if (id == R.id.filter_border) {
            showFragment(SessionFilterFragment.class, null);
        } else if (id == R.id.resetAllFilterText) {
            deleteFilter(null);
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
    
    /**
     * Unlike sort and filter changes, the query is not stored through storeSessionFilter here; it
     * only updates the filter and reloads.
     */
    private void setQuery(String query) {
        getFilter().setQuery(query);
        loadData();
    }

    @Override
    public String getQuery() {
        return getFilter().getQuery();
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the keyboard's search action applies the text. Returning false leaves the editor's
        // default handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

            hideKeyboard(v);

            String query = v.getText().toString();
            setQuery(query);
        }

        return false;
    }
    
    @Override
    public boolean onQueryTextChange(String query) {
        // Each keystroke reloads, and loadData's remove-then-post keeps this to a single pending
        // load.
        setQuery(query);
        return true;
    }
    
    
    private void showSortDialog() {
        // The keys "relevance", "location" and "time" are the ones setSessions, scrollToToday and
        // updateSortButton compare against; the entry matching the current order is marked
        // selected.
        String selectedSort = getFilter().getSortOrder();

        List<SortItem> items = new ArrayList<>();
        items.add(new SortItem("relevance", getString(R.string.sort_relevance), "relevance".equals(selectedSort)));
        items.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(selectedSort)));
        items.add(new SortItem("time", getString(R.string.sort_time), "time".equals(selectedSort)));

        showSortDialog(items);
    }

    @Override
    protected void onSortItemClick(SortItem item) {
        super.onSortItemClick(item);

        // Applies the chosen key and then records a page view for the new sort.
        setSort(item.getKey());

        trackPage(this);
    }

    private void setSort(String order) {
        // The order is persisted before the label and list are refreshed, so reopening the page
        // keeps it.
        getFilter().setSortOrder(order);

        DataModelManager model = getDataModelManager();
        if (model != null) {
            model.storeSessionFilter();
        }

        updateSortButton();
        loadData();
    }

    private void updateSortButton() {
        String selectedSort = getFilter().getSortOrder();

        if (mSortButton != null) {
            // Any order other than relevance or location, including null, shows the time label.
            if ("relevance".equals(selectedSort)) {
                mSortButton.setText(R.string.sort_relevance);
            } else if ("location".equals(selectedSort)) {
                mSortButton.setText(R.string.sort_by_location);
            } else {
                mSortButton.setText(R.string.sort_time);
            }
        }
    }

    private void showFilterSettings() {
        // Rebuilds the horizontal chip list from the filter's selected items on every call;
        // reset-all is shown only when there is at least one chip.
        List<FilterItem> items = getFilter().getSelectedFilterItems();


        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        mFilterAdapter = new FilterRecyclerAdapter(items);
        mFilterAdapter.setOnDeleteFilterListener(new FilterRecyclerAdapter.OnDeleteFilterListener() {
            @Override
            public void onDeleteFilter(FilterItem item) {
                deleteFilter(item);
            }
        });
        mFilterRecyclerView.setAdapter(mFilterAdapter);

        mFilterResetAllView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void deleteFilter(FilterItem item) {
        // Unchecks only the part of the filter that the chip stands for. A day-time chip resets
        // the day time to an empty key labelled "all".
        if (item == null) {
            // reset filter
            resetFilter();
        } else {
            if(item.getFilterType() == FilterItem.FILTER_TYPE_SESSION_TYPE){
                getFilter().setSessionTypeChecked(item.getId(), false);
            } else if (item.getFilterType() == FilterItem.FILTER_TYPE_DAY) {
                getFilter().setDayChecked(item.getDate(), false);
            } else if(item.getFilterType() == FilterItem.FILTER_TYPE_DAY_TIME) {
                // reset to 'filter all':
                getFilter().setDayTime("", getString(R.string.filter_all));
            } else if(item.getFilterType() == FilterItem.FILTER_TYPE_SESSION_LOCATION) {
                getFilter().setLocationChecked(item.getId(), false);
            }

            // The chip is removed from the adapter directly; removing the last one falls through
            // to a full reset, which also hides reset-all.
            mFilterAdapter.removeItem(item);

            if (mFilterAdapter.getItemCount() == 0) {
                resetFilter();
            }
        }

        // Both paths persist the changed filter, reload the list and record a page view.
        DataModelManager model = getDataModelManager();
        if (model != null) {
            model.storeSessionFilter();
        }

        loadData();
        trackPage(this);
    }

    private void resetFilter() {
        // The filter, the chips and the reset-all text are cleared together so the three stay
        // consistent.
        getFilter().clear();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    @Override
    public void startSync() {
        if (mRecyclerView != null) {
            // Shows the sync indicator first; onCheckForUpdatesFinished stops it when
            // checkForUpdates completes.
            mRecyclerView.startSync(getString(R.string.searching_new_content));
        }

        checkForUpdates();
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id is read from an integer resource.
        return getResources().getInteger(R.integer.ad_sessions);
    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }
}

/*
 * Shows the fair's events in a fast-scroll list with sticky headers, a sort button, a row of
 * removable filter chips, search and pull-to-refresh. Each onResume first drops the cached
 * EventFilter so getFilter fetches it again from the DataModelManager, then refreshes the sort
 * label and chips and calls loadData. loadData posts a task on a Handler that reads the model's
 * events, filters them with the filter and FavoriteManager, and passes the result to setEvents,
 * which sorts, fills the adapter, rebuilds the sticky header decoration and may scroll to today.
 * Sort, search and chip changes all edit the same filter, store sort and chip changes through the
 * model, and call loadData again.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.EventStickyViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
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
 * The event list fragment.
 */
public class EventListFragment extends AbstractAdFragment implements IListContent.OnClickListener, View.OnClickListener,
        PullToRefreshRecyclerview.OnPullDownToSyncListener {
    /**
     * Null until onCreateView runs, so helpers that may run earlier or later check it before use.
     */
    private FastScrollRecyclerView mRecyclerView;

    private EventStickyViewAdapter mEventAdapter;
    /**
     * Outside listener that onClick notifies before the fragment handles the click itself.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Read lazily by getFilter; init sets it to null on every resume so the filter is fetched from
     * the model again.
     */
    private EventFilter mFilter;

    private MenuItem mSearchMenuItem;

    private TextView mSortButton;
    private TextView mFilterButton;

    private StickyHeaderDecoration mDecor;

    /**
     * Last filtered and sorted list; while it is null, loadData always loads from the model.
     */
    private List<IEvent> mEventItems;

    private View mPlaceholderLayout;

    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubtitle;

    private TextView mFilterResetAllView;

    private RecyclerView mFilterRecyclerView;
    /**
     * Holds the active filter chips; a new one is built on each resume, and scrollToToday does
     * nothing while it has items.
     */
    private FilterRecyclerAdapter mFilterAdapter;

    private View mSortLayout, mFilterLayout;

    private Handler mHandler;
    /**
     * Built once and then reused, because removeCallbacks only drops a queued run when it gets the
     * same Runnable instance.
     */
    private Runnable mLoadDataTask;

    /**
     * Instantiate the EventListFragment.
     *
     * @return the event list fragment
     */
    public static EventListFragment newInstance() {
        return new EventListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        mRecyclerView = view.findViewById(R.id.eventList);
        mRecyclerView.setPopupBgColor(getHighlightColor());
        mRecyclerView.setThumbColor(getHighlightColor());


        final DividerDecoration dividerDecoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // Index 0 puts the divider ahead of the sticky header decoration, which setEvents adds at
        // index 1.
        mRecyclerView.addItemDecoration(dividerDecoration, 0);

        int color = getHighlightColor();

        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);

        mPlaceholderImage = (ImageView) view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);

        mPlaceholderTitle = (TextView) view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);

        mPlaceholderSubtitle = (TextView) view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubtitle.setTextColor(color);
        mSortButton = (TextView) view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);
        // The sort dropdown arrow takes the highlight color, while the filter icon below is tinted
        // white.
        Drawable dropdownDrawable = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_list_dropdown, color);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, dropdownDrawable, null);
        mFilterButton = (TextView) view.findViewById(R.id.filter_button);
        Drawable filterDrawable = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(filterDrawable, null, null, null);
        mSortLayout = view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        mSortLayout.setOnClickListener(this);

        mFilterLayout = view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);

        mFilterRecyclerView = (RecyclerView) view.findViewById(R.id.filter_tag_list);

        mFilterResetAllView = (TextView) view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        FrameLayout adLayout = (FrameLayout) view.findViewById(R.id.adContainer);
        // The base class fills this container with the ad view.
        initAdView(adLayout);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        mSearchMenuItem = menu.findItem(R.id.options_menu_search);

        // init also calls setupSearch with mSearchMenuItem, which is still null until this method
        // has run.
        setupSearch(mSearchMenuItem);
    }


    @Override
    public void onResume() {
        super.onResume();
        // init must run first: it clears the cached filter, so the sort label, chips and loadData
        // below all read the freshly fetched one.
        init();

        initPullDown();

        updateSortButton();

        showFilterSettings();

        adjustWindowSoftInputMode();

        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unhooked on pause and attached again by initPullDown on the next resume.
        removePullDown();

        hideLoadingProgress();
        showToolbarTitle(true);

        resetWindowSoftInputMode();
    }

    protected void init() {
        setHasOptionsMenu(true);

        setupSearch(mSearchMenuItem);

        mFilter = null;
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration config = activity.getFairConfiguration();
        if (config != null) {
            return config.getTitle("events");
        }

        return null;
    }

    protected void loadData() {
        // Reloads when nothing is cached or the filter reports a change; otherwise the cached list
        // still goes through setEvents to be sorted and drawn again.
        if (mEventItems == null || getFilter().isModified()) {
            // Get model manager
            final DataModelManager model = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
            final FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());

            // A task is made only if both managers exist and none has been made yet; from then on
            // the same task is posted.
            if (model != null && favoriteManager != null && mLoadDataTask == null) {
                // Runs later on the Handler's thread. The model's map values are copied into a new
                // list before filtering.
                mLoadDataTask = () -> {

                    LinkedHashMap<String, ? extends IEvent> events = model.getEvents();

                    if (events != null) {
                        List<IEvent> filteredEvents = getFilter().getFilteredEvents(new ArrayList<IEvent>(events.values()), favoriteManager);
                        setEvents(filteredEvents);
                        // The empty-list placeholder title is set to the "no events" text only
                        // after a load from the model.
                        mPlaceholderTitle.setText(getString(R.string.events_not_found));
                    }
                };
            }

            // The first call builds a Handler for the calling thread. Later calls remove a run
            // that is still queued, so typing quickly posts one load at a time, not a backlog.
            if (mHandler == null) {
                mHandler = new Handler();
            } else {
                mHandler.removeCallbacks(mLoadDataTask);
            }
            mHandler.post(mLoadDataTask);
        } else {
            setEvents(mEventItems);
        }
    }

    protected void setEvents(List<IEvent> events) {
        // Stored before the view check, so getEvents returns the list even when there is no view
        // to show it.
        mEventItems = events;

        MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView != null && app != null) {
            EventFilter filter = getFilter();
            // Sorts the stored list in place by the filter's current sort order before it reaches
            // the adapter.
            filter.sort(mEventItems, true);

            if (mEventAdapter == null) {
                mEventAdapter = new EventStickyViewAdapter(app, mEventItems, this,
                        R.layout.list_item_exhibitor, getHighlightColor());
            } else {
                mEventAdapter.setList(mEventItems);
            }
            // hide program if sort by program
            mEventAdapter.setShowProgram(!"program".equals(filter.getSortOrder()));
            // disabled day if sort by time
            mEventAdapter.setShowDay(!"time".equals(filter.getSortOrder()));

            // The old decoration points at the old header layout; without removing it, headers
            // would be drawn twice.
            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }

            mDecor = new StickyHeaderDecoration(mEventAdapter);

            mRecyclerView.addItemDecoration(mDecor, 1);

            setSectionsEnabled(true, false);

            // Throws away cached header views so headers are built again for the new list and sort
            // order.
            mDecor.clearHeaderCache();


            // scroll list to today
            scrollToToday(events);

            // The adapter is set again even when it is reused, which resets the list to match the
            // new data.
            mRecyclerView.setAdapter(mEventAdapter);
        }

        if (mPlaceholderLayout != null) {
            // Placeholder shows only for an empty list; this line needs a non-null list.
            mPlaceholderLayout.setVisibility((events.size() > 0) ? View.GONE : View.VISIBLE);
        }
    }

    private void scrollToToday(List<IEvent> events) {
        // Scrolls only under time sort and with no filter chips active, so a filtered or otherwise
        // sorted list stays at the top.
        if (events != null && events.size() > 0 && mRecyclerView != null && "time".equals(getFilter().getSortOrder())) {
            if (mFilterAdapter == null || mFilterAdapter.getItemCount() == 0) {
                int scrollTo = 0;
                EventFilter filter = getFilter();

                if (filter != null) {
                    // Finds the first event that the filter judges to start later today. Example:
                    // if index 5 is the first match, scrollTo is 5. If index 0 matches, or nothing
                    // does, scrollTo stays 0 and no scroll happens.
                    Date now = Calendar.getInstance().getTime();
                    for (IEvent event : events) {
                        if (event != null && filter.isSameDayAndFutureTime(now, event.getParsedStartDate())) {
                            scrollTo = events.indexOf(event);
                            break;
                        }
                    }
                }

                if (scrollTo > 0 && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    if (lm != null) {
                        Resources rs = getResources();
                        int offset = 0;
                        if (rs != null) {
                            offset = (int) rs.getDimension(R.dimen.list_item_height);
                        }
                        // The offset of one list item height leaves room above the target item, so
                        // it sits below the top edge and is not hidden under the sticky header.
                        lm.scrollToPositionWithOffset(scrollTo, offset);
                    }
                }
            }
        }
    }

    /**
     * Returns the event filter.
     *
     * @return the filter
     */
    public EventFilter getFilter() {
        // With no model, a new EventFilter is used; it is cached here but cannot be stored by
        // storeEventFilter.
        if (mFilter == null) {
            DataModelManager model = getDataModelManager();
            mFilter = (model != null) ? model.getEventFilter() : new EventFilter();
        }
        return mFilter;
    }

    @Override
    public void onListContentClick(IListContent content) {
        // Clicks are passed on only if the host activity handles list content; otherwise they are
        // ignored.
        if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(content);
        }
    }

    @Override
    public void onListContentClick(String contentType, String contentName, IListContent content) {

    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }

    @Override
    public void onClick(View view) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
        int id = view.getId();
        if (id == R.id.sort_border) {
            showSortDialog();
        } else if (id == R.id.filter_border) {
            onFilterButtonPressed();
        } else if (id == R.id.resetAllFilterText) {
            // A null item tells deleteFilter to clear every filter, not a single chip.
            deleteFilter(null);
        }
    }

    protected void onFilterButtonPressed() {
        showFragment(EventFilterFragment.class, null);
    }

    /**
     * provide a listener to catch the onclick events.
     *
     * @param listener {@link View.OnClickListener}
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    private void setQuery(String query) {
        // The query lives on the filter, so it survives until the filter is fetched again on the
        // next resume.
        getFilter().setQuery(query);
        loadData();
    }

    @Override
    public String getQuery() {
        return getFilter().getQuery();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard(view);
            setQuery(view.getText().toString());
        }

        // Returns false so the editor still does its own handling of the action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each text change starts a reload; loadData drops any load still queued, so only the last
        // text counts.
        setQuery(newText);
        return true;
    }

    /**
     * Show sort dialog.
     */
    protected void showSortDialog() {
        String selectedSort = getFilter().getSortOrder();

        List<SortItem> items = new ArrayList<>();
        // Three sort keys; only the one equal to the current sort order is marked selected.
        items.add(new SortItem("time", getString(R.string.sort_time), "time".equals(selectedSort)));
        items.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(selectedSort)));
        items.add(new SortItem("program", getString(R.string.sort_program), "program".equals(selectedSort)));

        showSortDialog(items);
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        super.onSortItemClick(sortItem);
        // setSort stores the order and reloads; trackPage then reports the page again.
        setSort(sortItem.getKey());
        trackPage(this);
    }

    /**
     * Sets the sort.
     *
     * @param sort the new sort
     */
    protected void setSort(String sort) {
        // Storing through the model saves the new order before the label is updated and the list
        // is loaded again.
        getFilter().setSortOrder(sort);
        DataModelManager model = getDataModelManager();
        if (model != null) {
            model.storeEventFilter();
        }

        updateSortButton();

        loadData();
    }

    /**
     * Update sort button.
     */
    protected void updateSortButton() {
        String sort = getFilter().getSortOrder();

        if (mSortButton != null) {
            if ("program".equals(sort)) {
                mSortButton.setText(R.string.sort_program);
            } else if ("location".equals(sort)) {
                mSortButton.setText(R.string.sort_by_location);
            } else {
                // Any other key, including null, shows the time label, matching the default branch
                // in setEvents.
                mSortButton.setText(R.string.sort_time);
            }
        }
    }

    protected void updateSortButtonText(int resId) {
        if (mSortButton != null) {
            mSortButton.setText(resId);
        }
    }

    private void showFilterSettings() {
        final List<FilterItem> filterSettings = getFilter().getSelectedFilterItems();
        // Each call builds a new layout manager and adapter, replacing the previous chip list.
        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        mFilterAdapter = new FilterRecyclerAdapter(filterSettings);
        mFilterAdapter.setOnDeleteFilterListener(item -> {
            deleteFilter(item);
        });

        mFilterRecyclerView.setAdapter(mFilterAdapter);
        // Reset-all is shown only while at least one chip exists.
        mFilterResetAllView.setVisibility((filterSettings.size() == 0) ? View.GONE : View.VISIBLE);
    }

    private void deleteFilter(FilterItem item) {
        if (item == null) {
            resetFilter();
        } else {
            int type = item.getFilterType();
            // filter types: 7 program, 8 day, 16 visited, 17 note, 18 photo, 19 appointment
            if (type == FilterItem.FILTER_TYPE_PROGRAM) {
                getFilter().setProgramChecked(item.getId(), false);
            } else if (type == FilterItem.FILTER_TYPE_DAY) {
                getFilter().setDayChecked(item.getDate(), false);
            } else if (item.getFilterType() == FilterItem.FILTER_TYPE_VISITED) {
                getFilter().setVisited(false, null);
            } else if (item.getFilterType() == FilterItem.FILTER_TYPE_NOTE) {
                getFilter().setNote(false, null);
            } else if (item.getFilterType() == FilterItem.FILTER_TYPE_PHOTO) {
                getFilter().setPhoto(false, null);
            } else if (item.getFilterType() == FilterItem.FILTER_TYPE_APPOINTMENT) {
                getFilter().setAppointment(false, null);
            }
            // When the last chip is removed, the whole filter is cleared so no hidden setting is
            // left behind.
            mFilterAdapter.removeItem(item);

            if (mFilterAdapter.getItemCount() == 0) {
                resetFilter();
            }
        }
        // Both branches store the changed filter and reload the list.
        DataModelManager model = getDataModelManager();
        if (model != null) {
            model.storeEventFilter();
        }
        loadData();
        trackPage(this);
    }

    private void resetFilter() {
        getFilter().clear();
        // Clears the chips and the reset-all link too, so the UI matches the cleared filter.
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }


    protected void initPullDown() {
        if (mRecyclerView != null) {
            // The listener comes from getPullDownToSyncListener, so a subclass can supply another
            // one.
            mRecyclerView.setPullDownToSyncListener(getPullDownToSyncListener());
        }
    }

    protected void removePullDown() {
        if (mRecyclerView != null) {
            mRecyclerView.removePullDownToSyncListener();
        }
    }

    protected PullToRefreshRecyclerview.OnPullDownToSyncListener getPullDownToSyncListener() {
        return this;
    }

    @Override
    public void startSync() {
        // The spinner message is shown first; the result comes back through
        // onCheckForUpdatesFinished.
        startRecyclerViewSync(getString(R.string.searching_new_content));
        checkForUpdates();
    }

    protected void startRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(message);
        }
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // The error, which may mean success, is turned into the message shown when the
        // pull-to-refresh ends.
        finishRecyclerViewSync(getMessageForPullToRefresh(error));
    }

    protected void finishRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.syncHasFinished(message);
        }
    }

    protected List<IEvent> getEvents() {
        return mEventItems;
    }

    public EventStickyViewAdapter getAdapter() {
        return mEventAdapter;
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id comes from an integer resource, so it is set in configuration rather than
        // in code.
        return getResources().getInteger(R.integer.ad_events);
    }

    protected void initPlaceholderLayout(int imageId, int titleId, int subTitleId) {
        if (mPlaceholderLayout != null && mPlaceholderImage != null && mPlaceholderTitle != null && mPlaceholderSubtitle != null) {
            mPlaceholderImage.setImageResource(imageId);
            mPlaceholderTitle.setText(titleId);

            // Passing -1 as the subtitle id hides the subtitle instead of setting text.
            if (subTitleId != -1) {
                mPlaceholderSubtitle.setVisibility(View.VISIBLE);
                mPlaceholderSubtitle.setText(subTitleId);
            } else {
                mPlaceholderSubtitle.setVisibility(View.GONE);
            }
        }
    }

    protected void showPlaceholderLayout() {
        if (mPlaceholderLayout != null) {
            mPlaceholderLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePlaceholderLayout() {
        if (mPlaceholderLayout != null) {
            mPlaceholderLayout.setVisibility(View.GONE);
        }
    }

    protected void setSectionsEnabled(boolean enabled, boolean forceUpdate) {
        if (mEventAdapter != null) {
            // With forceUpdate false, the adapter itself decides whether a refresh is needed.
            mEventAdapter.setSectionsEnabled(enabled, forceUpdate);
        }
    }


}

/*
 * Shows a two-level filter screen for sessions and records the user's choices in a SessionFilter.
 * At the root level there is no parent item. The list then shows four category rows: session type,
 * day, time and location, each with a summary of what is selected. Tapping a category opens a new
 * instance of this fragment bound to that parent FilterItem, and that instance lists the
 * selectable options. Option clicks change the SessionFilter returned by getFilter and refresh the
 * list in place. The apply button stores the filter through DataModelManager and pops back to
 * SessionTabsFragment.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts both as the row click callback passed to FilterItemRecyclerViewAdapter and as the click
 * listener of the apply button.
 */
public class SessionFilterFragment extends AbstractBaseFragment
        implements FilterItem.OnClickListener, View.OnClickListener {

    private static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";
    /**
     * Bundle key under which the parent FilterItem is saved as a Gson JSON string.
     */
    private static final String KEY_PARENT_FILTER_ITEM  = "KEY_PARENT_FILTER_ITEM";

    private FilterItemRecyclerViewAdapter mAdapter;
    private RecyclerView mFilterList;
    private TextView mFilterApplyButton;

    /**
     * Null at the root level, otherwise the category row that opened this level; it decides the
     * list content, the title and the fragment type.
     */
    private FilterItem mParentFilterItem;
    private List<FilterItem> mFilterItems;
    /**
     * Built once per fragment instance and then reused, so onFilterItemClick can toggle these same
     * item objects and the change shows on the next refresh.
     */
    private List<FilterItem> mSessionTypeFilterList;

    /**
     * Resolved lazily by getFilter and not reset afterwards.
     */
    private SessionFilter mFilter;
    private String mTitle;
    /**
     * Cached like mSessionTypeFilterList, for the same reason.
     */
    private List<FilterItem> mLocationFilterList;

    public static SessionFilterFragment newInstance() {
        return new SessionFilterFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a sub-level has a parent item to save, so a root-level instance saves nothing and
        // is recreated as root.
        if(outState != null) {
            if(mParentFilterItem != null) {
                String filterItem = GsonUtils.getInstance().toJson(mParentFilterItem);
                outState.putString(KEY_PARENT_FILTER_ITEM, filterItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            // Skips the restore when setFilter already ran on this instance; going through
            // setFilter also restores the title.
            if(mParentFilterItem == null) {
                String filterItemString = savedInstanceState.getString(KEY_PARENT_FILTER_ITEM, null);
                if(!TextUtils.isEmpty(filterItemString)) {
                    setFilter(GsonUtils.getInstance().fromJson(filterItemString, FilterItem.class));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exhibitor_filter, container, false);

        // The same colour tints the apply button and is passed to the adapter for the rows.
        final int highlightColor = getHighlightColor();

        mFilterApplyButton = (TextView) rootView.findViewById(R.id.filterApplyButton);
        mFilterApplyButton.setBackgroundColor(highlightColor);
        mFilterApplyButton.setOnClickListener(this);

        RecyclerView.ItemDecoration decoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mFilterList = (RecyclerView) rootView.findViewById(R.id.filterList);
        mFilterList.setHasFixedSize(true);
        mFilterList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mFilterList.addItemDecoration(decoration);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the list on every resume, so that returning from a sub-level shows updated
        // summaries on the root rows.
        updateFilterList(true);
    }

    public FilterItem getCurrentFilterItem() {
        return mParentFilterItem;
    }

    /**
     * Picks the rows for the current level. With no parent item it shows the category rows. With a
     * parent item it shows the options of that item's filter type. A select-type item is only
     * forced to checked and leaves the list unchanged. If the parent's filter type matches none of
     * the four branches, mFilterItems keeps its previous value.
     */
    private void updateFilterList(boolean rebuildAdapter) {
        MesseFrankfurtApp app = getFairApp();
        if(app != null) {
            FilterItem filterItem = getCurrentFilterItem();
            int filterViewType = -1;
            if (filterItem != null) {
                filterViewType = filterItem.getViewType();
            }

            if(filterItem == null) {
                mFilterItems = getFilterTypes();
            } else {
                if(FilterItem.VIEW_TYPE_PARENT == filterViewType) {
                    final int filterType = filterItem.getFilterType();
                    if(FilterItem.VIEW_TYPE_PARENT == filterViewType) {
                        final String filterValue = filterItem.getId();
                    }
                    if(FilterItem.FILTER_TYPE_SESSION_TYPE == filterType) {
                        mFilterItems = getSessionTypeList();
                    } else if(FilterItem.FILTER_TYPE_DAY == filterType) {
                        mFilterItems = getDayFilterList();
                    } else if(FilterItem.FILTER_TYPE_DAY_TIME == filterType) {
                        mFilterItems = getDayTimeFilterList();
                    } else if(FilterItem.FILTER_TYPE_SESSION_LOCATION == filterType) {
                        mFilterItems = getLocationList();
                    }
                } else if(FilterItem.VIEW_TYPE_SELECT == filterViewType) {
                    if(!filterItem.isChecked()) {
                        filterItem.setChecked(!filterItem.isChecked());
                    }
                }
            }

            // When rebuildAdapter is false and both objects exist, the adapter is reused and only
            // its items are swapped. Clicks refresh this way.
            if(mAdapter == null || mFilterList == null || rebuildAdapter) {
                mAdapter = new FilterItemRecyclerViewAdapter(app, mFilterItems, this, R.layout.list_item_filter, getHighlightColor());
                mFilterList.setAdapter(mAdapter);
            } else {
                mAdapter.setItems(mFilterItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Collects the distinct non-empty categories of top-level sessions, meaning sessions with an
     * empty parent id. Each item starts with the filter's checked state for that category. For
     * example, sessions with categories Talk, Panel and Talk plus one child session give two
     * items, Panel and Talk, after sorting.
     */
    private List<FilterItem> getSessionTypeList() {
        if(mSessionTypeFilterList == null) {
            mSessionTypeFilterList = new ArrayList<>();
            DataModelManager dataModelManager = getDataModelManager();
            LinkedHashMap<String, Session> sessionList = null;
            if (dataModelManager != null) {
                sessionList = dataModelManager.getSessions();
            }

            LinkedHashSet<String> tempSessionTypeList = new LinkedHashSet<>();
            // Needs more than one session; with zero or one session the list stays empty.
            if (sessionList != null && sessionList.size() > 1) {
                for (Session session : sessionList.values()) {
                    String parentId = session.getParentId();
                    if(!TextUtils.isEmpty(parentId)) {
                        continue;
                    }

                    String sessionType = session.getCategory();
                    // LinkedHashSet.add returns false for a repeat, so each category gets exactly
                    // one item.
                    if (!TextUtils.isEmpty(sessionType) && tempSessionTypeList.add(sessionType)) {
                        mSessionTypeFilterList.add(new FilterItem(sessionType,
                                            FilterItem.VIEW_TYPE_SELECT,
                                            FilterItem.FILTER_TYPE_SESSION_TYPE,
                                            sessionType,
                                            getFilter().isSessionTypeChecked(sessionType)));
                    }
                }
            }

            // Sorting relies on the natural ordering of FilterItem.
            Collections.sort(mSessionTypeFilterList);
        }

        return mSessionTypeFilterList;
    }

    /**
     * Rebuilt on every call, so each checked flag is read fresh from the filter instead of being
     * cached.
     */
    private List<FilterItem> getDayFilterList() {
        List<FilterItem> dateList = new ArrayList<>();
        DataModelManager dataModelManager = getDataModelManager();
        List<Date> sessionDate = null;
        if (dataModelManager != null) {
            // The list is only filled when the manager reports more than one day; with a single
            // day no day options appear.
            sessionDate = dataModelManager.getSessionDays(null);
        }

        if (sessionDate != null && sessionDate.size() > 1) {
            for (Date date : sessionDate) {
                // The label is formatted with the device's default locale.
                final String dateName = EventFilter.formatDay(date, Locale.getDefault());
                FilterItem filterItem = new FilterItem(dateName,
                        FilterItem.VIEW_TYPE_SELECT,
                        FilterItem.FILTER_TYPE_DAY,
                        date);
                filterItem.setChecked(getFilter().isDayChecked(date));
                dateList.add(filterItem);
            }
        }

        return dateList;
    }

    /**
     * Always returns three fixed options with ids "", "am" and "pm". The empty id is the show-all
     * entry. Each checked flag comes from isDayTime for that id.
     */
    private List<FilterItem> getDayTimeFilterList() {
        List<FilterItem> list = new ArrayList<>();

        final String showAllLabel = getString(R.string.sessions_search_criteria_show_all);
        final String amLabel = getString(R.string.sessions_search_criteria_time_am);
        final String pmLabel = getString(R.string.sessions_search_criteria_time_pm);

        FilterItem showAllFilterItem = new FilterItem(showAllLabel,
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_DAY_TIME,
                "",
                getFilter().isDayTime(""));
        list.add(showAllFilterItem);

        FilterItem amFilterItem = new FilterItem(amLabel,
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_DAY_TIME,
                "am",
                getFilter().isDayTime("am"));
        list.add(amFilterItem);

        FilterItem pmFilterItem = new FilterItem(pmLabel,
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_DAY_TIME,
                "pm",
                getFilter().isDayTime("pm"));
        list.add(pmFilterItem);

        return list;
    }

    /**
     * Collects the distinct non-empty session locations in the same way as getSessionTypeList.
     * Unlike that method it also includes child sessions, because there is no parent-id check.
     */
    private List<FilterItem> getLocationList() {
        if(mLocationFilterList == null) {
            mLocationFilterList = new ArrayList<>();
            DataModelManager dataModelManager = getDataModelManager();
            LinkedHashMap<String, Session> sessionList = null;
            if (dataModelManager != null) {
                sessionList = dataModelManager.getSessions();
            }

            LinkedHashSet<String> tempLocationList = new LinkedHashSet<>();
            // As with session types, zero or one session leaves the list empty.
            if (sessionList != null && sessionList.size() > 1) {
                for (Session session : sessionList.values()) {
                    String location = session.getLocation();
                    if (!TextUtils.isEmpty(location) && tempLocationList.add(location)) {
                        mLocationFilterList.add(new FilterItem(location,
                                            FilterItem.VIEW_TYPE_SELECT,
                                            FilterItem.FILTER_TYPE_SESSION_LOCATION,
                                            location,
                                            getFilter().isLocationChecked(location)));
                    }
                }
            }

            Collections.sort(mLocationFilterList);
        }

        return mLocationFilterList;
    }

    @Override
    public int getFragmentType() {
        // A sub-level reports TYPE_SUB and the root reports TYPE_MODAL.
        return mParentFilterItem != null ? TYPE_SUB : TYPE_MODAL;
    }

    /**
     * A null item gives view type -1 and does nothing. A parent row pushes a new instance of this
     * fragment bound to that row, unless the row is this level's own parent (compared by
     * reference). A select row updates the filter according to its filter type and then refreshes
     * the list without rebuilding the adapter.
     */
    @Override
    public void onFilterItemClick(FilterItem item) {
        int viewType = -1;
        if(item != null) {
            viewType = item.getViewType();
        }

        int filterType = -1;
        if(item != null) {
            filterType = item.getFilterType();
        }
        if(FilterItem.VIEW_TYPE_PARENT == viewType) {
            if(item != getCurrentFilterItem()) {
                SessionFilterFragment filterFragment = SessionFilterFragment.newInstance();
                filterFragment.setFilter(item);
                showFragment(filterFragment);
            }
        } else if(FilterItem.VIEW_TYPE_SELECT == viewType) {
            SessionFilter sessionFilter = getFilter();
            // Time choices go straight to setDayTime with the option's id and label; the item's
            // own checked flag is not toggled here.
            if(FilterItem.FILTER_TYPE_DAY_TIME == filterType) {
                final String value = item.getId();
                final String name = item.getName();
                sessionFilter.setDayTime(value, name);
            } else if(FilterItem.FILTER_TYPE_SESSION_TYPE == filterType) {
                final String sessionTypeId = item.getId();
                // Session type and location items come from the cached lists, so the item and the
                // filter are flipped together to keep them in step.
                boolean newValue = !item.isChecked();
                item.setChecked(newValue);
                sessionFilter.setSessionTypeChecked(sessionTypeId, newValue);
            } else if(FilterItem.FILTER_TYPE_SESSION_LOCATION == filterType) {
                final String locationId = item.getId();
                boolean newValue = !item.isChecked();
                item.setChecked(newValue);
                sessionFilter.setLocationChecked(locationId, newValue);
            } else if(FilterItem.FILTER_TYPE_DAY == filterType) {
                // Day items are rebuilt on each refresh, so the toggle reads the current state
                // from the filter rather than from the item.
                Date date = item.getDate();
                sessionFilter.setDayChecked(date, !sessionFilter.isDayChecked(date));
            }

            updateFilterList(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Builds the four category rows and sets each one's summary value. As a side effect,
     * getSessionTypeList and getLocationList fill their caches here. getDayFilterList builds a
     * list here only so its size can be counted. The time row takes its summary from
     * getDayTimeDisplay and is built without an id argument.
     */
    public List<FilterItem> getFilterTypes() {
        List<FilterItem> filterTypes = new ArrayList<>();

        SessionFilter sessionFilter = getFilter();
        if(sessionFilter != null) {
            final String sessionType = getString(R.string.sessions_search_criteria_category);
            FilterItem sessionTypeFilterItem = new FilterItem(sessionType,
                    FilterItem.VIEW_TYPE_PARENT,
                    FilterItem.FILTER_TYPE_SESSION_TYPE,
                    (String) null);
            String filterSessionTypes = buildValue(getFilter().getSelectedSessionTypes(),
                    getSessionTypeList().size());
            sessionTypeFilterItem.setValue(filterSessionTypes);
            filterTypes.add(sessionTypeFilterItem);

            final String dayTitle = getString(R.string.sessions_search_criteria_day);
            FilterItem dayFilterItem = new FilterItem(dayTitle,
                    FilterItem.VIEW_TYPE_PARENT,
                    FilterItem.FILTER_TYPE_DAY,
                    (String) null);
            Locale locale = Locale.getDefault();
            String filterDays = buildValue(getFilter().getSelectedDays(locale),
                    getDayFilterList().size());
            dayFilterItem.setValue(filterDays);
            filterTypes.add(dayFilterItem);

            final String timeTitle = getString(R.string.sessions_search_criteria_time);
            FilterItem timeFilterItem = new FilterItem(timeTitle,
                    FilterItem.VIEW_TYPE_PARENT,
                    FilterItem.FILTER_TYPE_DAY_TIME);
            String filterTime = sessionFilter.getDayTimeDisplay();
            timeFilterItem.setValue(filterTime);
            filterTypes.add(timeFilterItem);

            final String locationTitle = getString(R.string.sessions_search_criteria_location);
            FilterItem locationFilterItem = new FilterItem(locationTitle,
                    FilterItem.VIEW_TYPE_PARENT,
                    FilterItem.FILTER_TYPE_SESSION_LOCATION,
                    (String) null);
            String filterLocation = buildValue(getFilter().getSelectedLocations(),
                    getLocationList().size());
            locationFilterItem.setValue(filterLocation);
            filterTypes.add(locationFilterItem);
        }

        return filterTypes;
    }

    /**
     * Turns a set of selections into a summary. An empty or null set gives the "all" string, and
     * one entry gives that entry itself. More than one entry fills a format string with the count
     * and the total. For example, 3 of 7 locations passes 3 and 7. The total is the option list
     * size, which is 0 when the option lists are empty.
     */
    private String buildValue(Set<String> set, int totalSize) {
        String value;
        if(set != null && set.size() != 0) {
            if(set.size() == 1) {
                final Iterator<String> iterator = set.iterator();
                value = iterator.next();
            } else {
                value = getString(R.string.sessions_search_criteria_y_of_y, set.size(), totalSize);
            }
        } else {
            value = getString(R.string.filter_all);
        }
        return value;
    }

    /**
     * Uses the filter held by DataModelManager when a manager is available. Otherwise it falls
     * back to a new SessionFilter kept only in this instance.
     */
    public SessionFilter getFilter() {
        if(mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                mFilter = dataModelManager.getSessionFilter();
            } else {
                mFilter = new SessionFilter();
            }
        }

        return mFilter;
    }

    @Override
    public void onClick(View v) {
        final int subFragmentId = v.getId();
        if(R.id.filterApplyButton == subFragmentId) {
            onApplyFilter();
        }
    }

    private void onApplyFilter() {
        // Stores the filter first, then returns to the session tabs.
        applyFilter(getFilter());
        popToFragment(SessionTabsFragment.class);
    }

    /**
     * Persistence is left to DataModelManager.storeSessionFilter; when no manager is available
     * nothing is stored.
     */
    private void applyFilter(SessionFilter sessionFilter) {
        DataModelManager dataModelManager = getDataModelManager();
        if(dataModelManager != null) {
            dataModelManager.storeSessionFilter();
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        String title;
        // A sub-level is titled with its parent item's name; the root level uses the filter title
        // string.
        if(mTitle != null && !mTitle.isEmpty()) {
            title = mTitle;
        } else {
            title = activity.getString(R.string.exhibitor_filter_title);
        }
        return title;
    }

    /**
     * Called on a new instance before it is shown, and again on recreation from the saved JSON. A
     * null item leaves the title unchanged.
     */
    public void setFilter(FilterItem item) {
        mParentFilterItem = item;
        if(mParentFilterItem != null) {
            mTitle = mParentFilterItem.getName();
        }
    }

}

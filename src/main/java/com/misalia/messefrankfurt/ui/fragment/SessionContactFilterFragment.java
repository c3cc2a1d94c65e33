/*
 * Edits the session contact filter for companies and countries as a drill-down list. With no
 * parent item the fragment lists two parent rows that summarize the current selection; tapping one
 * opens a new instance with that row as its parent, which lists the distinct companies or
 * countries as checkable items. Toggling an item updates the SessionContactFilter shared through
 * DataModelManager. The apply button stores that filter and pops back to SessionTabsFragment. The
 * parent item is saved as JSON across instance-state saves, so a nested level survives being
 * recreated.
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
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * View for filtering session contacts
 */

public class SessionContactFilterFragment extends AbstractBaseFragment implements View.OnClickListener, FilterItem.OnClickListener {
    /**
     * Bundle key that holds the parent FilterItem serialized as JSON.
     */
    private static final String KEY_PARENT_FILTER_ITEM = "KEY_PARENT_FILTER_ITEM";
    private static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";

    private List<FilterItem> mFilterItems;
    private FilterItemRecyclerViewAdapter mAdapter;

    private String mTitle;
    private TextView mFilterApplyButton;
    private RecyclerView mFilterList;

    private ArrayList<String> markedList;
    private SessionContactFilter mFilter;
    private FilterItem mParentFilterItem;

    /**
     * Cached per fragment instance and built on first use; the checked state of each item is read
     * from the filter at build time.
     */
    private ArrayList<FilterItem> mCompanyFilterList;
    private ArrayList<FilterItem> mCountryFilterList;

    public static SessionContactFilterFragment newInstance() {
        return new  SessionContactFilterFragment();
    }

    public SessionContactFilterFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only nested levels have something to save; the root level has no parent item.
        if (outState != null && mParentFilterItem != null) {
            outState.putString(KEY_PARENT_FILTER_ITEM, GsonUtils.getInstance().toJson(mParentFilterItem));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when setFilter has not already supplied a parent. The restored item is a
        // new object deserialized by Gson.
        if (savedInstanceState != null && mParentFilterItem == null) {
            String filterJson = savedInstanceState.getString(KEY_PARENT_FILTER_ITEM, null);
            if (!TextUtils.isEmpty(filterJson)) {
                setFilter(GsonUtils.getInstance().fromJson(filterJson, FilterItem.class));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exhibitor_filter, container, false);
        int color = getHighlightColor();

        mFilterApplyButton = (TextView) view.findViewById(R.id.filterApplyButton);
        mFilterApplyButton.setBackgroundColor(color);
        mFilterApplyButton.setOnClickListener(this);
        DividerDecoration dividerDecoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        mFilterList = (RecyclerView) view.findViewById(R.id.filterList);
        // Tells the RecyclerView that changes to its items do not change its own size.
        mFilterList.setHasFixedSize(true);
        mFilterList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mFilterList.addItemDecoration(dividerDecoration); // add divider

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A forced update builds a new adapter on every resume. Returning from a nested level
        // therefore shows freshly built root rows with updated summaries.
        updateFilterList(true);
    }

    public FilterItem getCurrentFilterItem() {
        return mParentFilterItem;
    }

    // update list content
    private void updateFilterList(boolean forceUpdate) {

        int filterType;
        MesseFrankfurtApp app = getFairApp();
        if (app == null) {
            return;
        }
        FilterItem parent = getCurrentFilterItem();
        // -1 stands for the root level, which has no parent.
        int parentViewType = parent != null ? parent.getViewType() : -1;

        if (parent == null) {
            mFilterItems = getFilterTypes();
        } else if (FilterItem.VIEW_TYPE_PARENT == parentViewType) {
            filterType = parent.getFilterType();
            if (FilterItem.FILTER_TYPE_COMPANY == filterType) {
                // Lists built from the caches share their FilterItem objects across refreshes, so
                // toggled check marks persist.
                mFilterItems = getCompanyList();
            } else if (FilterItem.FILTER_TYPE_CONTACT_COUNTRY == filterType) {
                mFilterItems = getCountryList();
            }
        } else if (FilterItem.VIEW_TYPE_SELECT == parentViewType) {
            // A parent of select type is only marked checked; mFilterItems is left as it was.
            if(!parent.isChecked()) {
                parent.setChecked(!parent.isChecked());
            }
        }

        // A new adapter is created when forced or when none exists yet; otherwise the existing
        // adapter is given the items and redrawn.
        if (mAdapter == null || mFilterList == null || forceUpdate) {
            mAdapter = new FilterItemRecyclerViewAdapter(app, mFilterItems, this, R.layout.list_item_filter, getHighlightColor());
            mFilterList.setAdapter(mAdapter);
        } else {
            mAdapter.setItems(mFilterItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects distinct, non-empty company names from all contacts, using a HashSet to keep the
     * first occurrence, then sorts them by FilterItem's ordering. For companies "A", "B", "A" and
     * "" the result is two items. Without a manager an empty list is cached for the lifetime of
     * this instance.
     */
    private List<FilterItem> getCompanyList() {
        if (mCompanyFilterList == null) {
            mCompanyFilterList = new ArrayList<FilterItem>();

            DataModelManager mgr = getDataModelManager();
            if (mgr != null) {
                HashSet<String> set = new HashSet<String>();
                Collection<SessionContact> contacts = mgr.getSessionContacts().values();
                for (SessionContact contact : contacts) {
                    String company = contact.getCompany();
                    if (!TextUtils.isEmpty(company) && !set.contains(company)) {
                        set.add(company);
                        boolean checked = getFilter().isCompanyChecked(company);
                        FilterItem filterItem = new FilterItem(
                                company,
                                FilterItem.VIEW_TYPE_SELECT,
                                FilterItem.FILTER_TYPE_COMPANY,
                                company,
                                checked);
                        mCompanyFilterList.add(filterItem);
                    }
                }
            }
            Collections.sort(mCompanyFilterList);
        }
        return mCompanyFilterList;
    }

    /**
     * Deduplicates by ISO country code. The display name comes from the first contact with that
     * code, while the ISO code becomes the item id used by the filter.
     */
    private List<FilterItem> getCountryList() {
        if (mCountryFilterList == null) {
            mCountryFilterList = new ArrayList<FilterItem>();

            DataModelManager mgr = getDataModelManager();
            if (mgr != null) {
                HashSet<String> set = new HashSet<String>();
                Collection<SessionContact> contacts = mgr.getSessionContacts().values();
                for (SessionContact contact : contacts) {
                    String country = contact.getCountryIso();
                    if (!TextUtils.isEmpty(country) && !set.contains(country)) {
                        set.add(country);
                        boolean checked = getFilter().isCountryChecked(country);
                        FilterItem filterItem = new FilterItem(
                                contact.getCountry(),
                                FilterItem.VIEW_TYPE_SELECT,
                                FilterItem.FILTER_TYPE_CONTACT_COUNTRY,
                                country,
                                checked);
                        mCountryFilterList.add(filterItem);
                    }
                }
            }
            Collections.sort(mCountryFilterList);
        }
        return mCountryFilterList;
    }

    public int getBgColor() {
        return getResources().getColor(R.color.white);
    }

    @Override
    public int getFragmentType() {
        // The root level is shown modally; nested levels are sub-screens.
        return (mParentFilterItem == null ? TYPE_MODAL : TYPE_SUB);
    }

    @Override
    public void onFilterItemClick(FilterItem filter) {

        boolean selected = false;
        int viewType = filter != null ? filter.getViewType() : -1;
        int filterType = filter != null ? filter.getFilterType() : -1;
        // Category and parent rows open a nested level; select rows toggle in place.
        if (viewType == FilterItem.VIEW_TYPE_CATEGORY || viewType == FilterItem.VIEW_TYPE_PARENT) {

            FilterItem currentFilter = getCurrentFilterItem();
            // The check compares references, so an equal item that is a different object, such as
            // one restored from JSON, still opens a new level.
            if (filter != currentFilter) { // only open if different filter item
                SessionContactFilterFragment fragment = SessionContactFilterFragment.newInstance();
                fragment.setFilter(filter);
                showFragment(fragment);
            }
        } else if (viewType == FilterItem.VIEW_TYPE_SELECT) {

            SessionContactFilter filterMgr = getFilter();
            if (FilterItem.FILTER_TYPE_COMPANY == filterType) {
                // Flips the item and records the new state in the filter under the item id, which
                // is the company name or ISO code. The list is then refreshed with the existing
                // adapter.
                selected = !filter.isChecked();
                filter.setChecked(selected);
                filterMgr.setCompanyChecked(filter.getId(), selected);
            } else if (FilterItem.FILTER_TYPE_CONTACT_COUNTRY == filterType) {
                selected = !filter.isChecked();
                filter.setChecked(selected);
                filterMgr.setCountryChecked(filter.getId(), selected);
            }
            updateFilterList(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Builds the two root rows on each call. Each row's value summarizes its checked entries
     * against the size of the matching cached list, which is created here if needed.
     */
    public List<FilterItem> getFilterTypes() {
        List<FilterItem> types = new ArrayList<FilterItem>();

        SessionContactFilter filterMgr = getFilter();
        if (filterMgr != null) {
            FilterItem filter = new FilterItem(getString(R.string.referent_company),
                            FilterItem.VIEW_TYPE_PARENT, FilterItem.FILTER_TYPE_COMPANY, (String) null);
            String text = buildValue(filterMgr.getCheckedCompanies(), getCompanyList().size());
            filter.setValue(text);
            types.add(filter);

            filter = new FilterItem(getString(R.string.filter_country),
                                            FilterItem.VIEW_TYPE_PARENT, FilterItem.FILTER_TYPE_CONTACT_COUNTRY, (String) null);
            text = buildValue(filterMgr.getCheckedCountries(), getCountryList().size());
            filter.setValue(text);
            types.add(filter);

        }
        return types;

    }

    /**
     * Returns the "all" text when nothing is selected, the single entry itself when exactly one is
     * selected, and otherwise a formatted count such as 3 of 12. For countries the single entry
     * shown is the ISO code stored in the filter.
     */
    private String buildValue(Set<String> selectionSet, int size) {
        String text = getString(R.string.filter_all);
        if (selectionSet != null && selectionSet.size() != 0) {
            if (selectionSet.size() == 1) {
                Iterator<String> iterator = selectionSet.iterator();
                // The set has exactly one element here, so the loop leaves text set to that
                // element.
                while (iterator.hasNext()) {
                    text = iterator.next();
                }
            } else {
                text = getString(R.string.sessions_search_criteria_y_of_y, selectionSet.size(), size);
            }
        }
        return text;
    }

    /**
     * Lazily takes the manager's shared filter. Without a manager a new, unshared filter is
     * created.
     */
    private SessionContactFilter getFilter() {
        if (mFilter == null) {
            DataModelManager mgr = getDataModelManager();
            if (mgr != null) {
                mFilter = mgr.getSessionContactFilter();
            } else {
                mFilter = new SessionContactFilter();
            }
        }
        return mFilter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.filterApplyButton) {
            onApplyFilter();
        }
    }

    private void onApplyFilter() {
        SessionContactFilter exhibitorFilter = getFilter();
        // Selections were already written into the filter on each click; this step only asks the
        // manager to store its filter.
        applyFilter(exhibitorFilter);
        popToFragment(SessionTabsFragment.class);
    }

    private void applyFilter(SessionContactFilter filter) {
        DataModelManager mgr = getDataModelManager();
        if (mgr != null) {
            mgr.storeSessionContactFilter();
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Falls back to the generic filter title at the root level or when the parent name is
        // empty.
        return (mTitle == null || mTitle.isEmpty()) ? activity.getString(R.string.exhibitor_filter_title) : mTitle;
    }

    /**
     * A null parent keeps the previous title. The parent must be set before onResume so that
     * updateFilterList picks the right list.
     */
    public void setFilter(FilterItem parentFilterItem) {
        mParentFilterItem = parentFilterItem;
        if (mParentFilterItem != null) {
            mTitle = mParentFilterItem.getName();
        }
    }
}

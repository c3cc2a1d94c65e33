/*
 * Shows exhibitor filter options as a list and lets the user drill down through nested pages of
 * them. With no parent item, the page lists the top-level filter types: on/off toggles plus rows
 * for product groups, location, zone, country, specials and parallel fairs. Tapping one of those
 * rows opens a new instance of this fragment that carries the tapped item and lists its choices.
 * Tapping a choice changes the ExhibitorFilter cached in mFilter, which comes from the
 * DataModelManager, and then rebuilds the list. Apply stores the filter and returns to the
 * exhibitor list, while Back on the top page drops the manager's filter.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.ParallelFairFilterModel;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExhibitorFilterFragment extends AbstractBaseFragment implements FilterItem.OnClickListener,
        View.OnClickListener {

    private TextView mFilterApplyButton;
    private RecyclerView mFilterList;
    private FilterItemRecyclerViewAdapter mAdapter;
    /**
     * Rows currently shown, replaced on each updateFilterList call and handed to the adapter.
     */
    private List<FilterItem> mFilterItems;
    private String mTitle;
    private ExhibitorFilter mFilter;
    /**
     * Starts at offline mode and is written to and read from the saved state only together with
     * the parent item.
     */
    private int mSearchMode = ExhibitorFilter.SEARCH_MODE_OFFLINE;
    /**
     * The item whose choices this page shows; null marks the top-level page, which changes the
     * list content, the fragment type and what Back does.
     */
    private FilterItem mParentFilterItem;
    /**
     * Kept so the old sticky header decoration can be removed when a new adapter gets its own,
     * otherwise decorations would pile up on the list.
     */
    private StickyHeaderDecoration mStickyHeaderDecoration;

    private static final String KEY_PARENT_FILTER_ITEM = "KEY_PARENT_FILTER_ITEM";
    private static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";

    public static ExhibitorFilterFragment newInstance() {
        return new ExhibitorFilterFragment();
    }

    /**
     * Saves only when a parent item exists, so a recreated top-level page falls back to the
     * default search mode.
     */
    @Override
    public void onSaveInstanceState(@NonNull android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mParentFilterItem != null) {
            outState.putString(KEY_PARENT_FILTER_ITEM, GsonUtils.getInstance().toJson(mParentFilterItem));
            outState.putInt(KEY_SEARCH_MODE, mSearchMode);
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only if setFilter has not already supplied a parent item. setFilter also
        // restores the title from the item's name.
        if (savedInstanceState != null && mParentFilterItem == null) {
            String str = savedInstanceState.getString(KEY_PARENT_FILTER_ITEM, null);
            if (!TextUtils.isEmpty(str))
                setFilter(GsonUtils.getInstance().fromJson(str, FilterItem.class));
            if (savedInstanceState.containsKey(KEY_SEARCH_MODE))
                mSearchMode = savedInstanceState.getInt(KEY_SEARCH_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list itself is filled in onResume, not here.
        View view = inflater.inflate(R.layout.fragment_exhibitor_filter, container, false);
        @ColorInt int color = getHighlightColor();

        mFilterApplyButton = (TextView) view.findViewById(R.id.filterApplyButton);
        mFilterApplyButton.setBackgroundColor(color);
        mFilterApplyButton.setOnClickListener(this);

        mFilterList = (RecyclerView) view.findViewById(R.id.filterList);
        mFilterList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        mFilterList.setLayoutManager(layoutManager);
        // Divider between list items
        if (getContext() != null) {
            DividerDecoration divider = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider).build();
            mFilterList.addItemDecoration(divider);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds with a new adapter on every resume, so returning from a child page shows the
        // choices made there.
        updateFilterList(true);
    }

    public FilterItem getCurrentFilterItem() {
        return mParentFilterItem;
    }

    /**
     * Picks the rows from the parent item's view type. No parent (view type -1) gives the
     * top-level types. CATEGORY or PARENT rows build the child list for the parent's filter type,
     * each marked with the current value from the filter. A SELECT parent is only set to checked,
     * and mFilterItems keeps its previous rows.
     */
    private void updateFilterList(boolean resetAdapter) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            FilterItem parent = getCurrentFilterItem();
            int viewType = -1;
            if (parent != null)
                viewType = parent.getViewType();
            if (parent == null) {
                mFilterItems = getFilterTypes();
            } else if (FilterItem.VIEW_TYPE_CATEGORY == viewType || FilterItem.VIEW_TYPE_PARENT == viewType) {
                // Must run before getCategoryList, which reads the marked ancestors through
                // isFilterMarked.
                buildMarkedCategoryList();
                int applyType = parent.getFilterType();
                // Only a PARENT row passes its own ID. The top-level product group row is a
                // CATEGORY row and passes null as the parent ID.
                String parentId = null;
                if (FilterItem.VIEW_TYPE_PARENT == viewType) {
                    parentId = parent.getId();
                }
                if (FilterItem.FILTER_TYPE_CATEGORY == applyType) {
                    mFilterItems = getCategoryList(parentId, getFilter().getCategoryId());
                } else if (FilterItem.FILTER_TYPE_LOCATION == applyType) {
                    mFilterItems = getLocationList(getFilter().getLocation(), getContext());
                } else if (FilterItem.FILTER_TYPE_ZONE == applyType) {
                    mFilterItems = getZoneList(getFilter().getZoneId());
                } else if (FilterItem.FILTER_TYPE_COUNTRY == applyType) {
                    mFilterItems = getCountryList(getFilter().getCountryISO3());
                } else if (FilterItem.FILTER_TYPE_SPECIAL == applyType) {
                    mFilterItems = getSpecialList(getFilter().getSpecialId());
                } else if (FilterItem.FILTER_TYPE_PARALLEL_FAIR == applyType) {
                    mFilterItems = getParallelFairs(getFilter().getParallelFairs());
                }
            } else if (FilterItem.VIEW_TYPE_SELECT == viewType) {
                if (!parent.isChecked()) {
                    parent.setChecked(!parent.isChecked());
                }
            }

            // A fresh adapter needs a fresh sticky header decoration, since the decoration is
            // built from the adapter. It is inserted at index 1, after the divider. Otherwise the
            // existing adapter just gets the new rows.
            if (mAdapter == null || mFilterList == null || resetAdapter) {
                mAdapter = new FilterItemRecyclerViewAdapter(app, mFilterItems, this,
                        R.layout.list_item_filter, getHighlightColor());
                mFilterList.setAdapter(mAdapter);
                if (mStickyHeaderDecoration != null) {
                    mFilterList.removeItemDecoration(mStickyHeaderDecoration);
                }
                StickyHeaderDecoration decor = new StickyHeaderDecoration(mAdapter);
                mStickyHeaderDecoration = decor;
                mFilterList.addItemDecoration(decor, 1);
            } else {
                mAdapter.setItems(mFilterItems);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The first row stands for the parent category itself, shown as "All". It is checked when the
     * filter's category equals parentId. Child categories follow. Children that have their own
     * children become PARENT rows that open a deeper page. Leaf children become SELECT rows.
     */
    private List<FilterItem> getCategoryList(String parentId, String categoryId) {
        List<FilterItem> items = new ArrayList<>();
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            Category category = dataModelManager.getCategory(parentId);

            if (null != category) {
                // NOTE: Add current category ID for filtering
                boolean current = TextUtils.equals(categoryId, parentId);
                FilterItem allItem = new FilterItem(category.getName(),
                        FilterItem.VIEW_TYPE_SELECT,
                        FilterItem.FILTER_TYPE_CATEGORY,
                        parentId,
                        current,
                        false);
                allItem.setDisplayName(getString(R.string.filter_all));
                items.add(allItem);

                for (Category cat : category.getChilds()) {
                    boolean checked = false;
                    if (!TextUtils.isEmpty(categoryId)) {
                        checked = categoryId.equals(cat.getId());
                    }
                    boolean filtered = this.isFilterMarked(cat.getId());
                    // The marked list holds only the ancestors of the selected category. So a
                    // selected category that has children is flagged here as well, to show that
                    // the selection lies on its branch.
                    filtered = checked && cat.hasChilds() ? true : filtered;
                    int type = cat.hasChilds() ? FilterItem.VIEW_TYPE_PARENT : FilterItem.VIEW_TYPE_SELECT;
                    FilterItem item = new FilterItem(cat.getName(), type, FilterItem.FILTER_TYPE_CATEGORY,
                            cat.getId(), checked, filtered);
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * IDs of every ancestor of the filter's selected category, from its parent upward; the
     * selected category itself is not included.
     */
    private ArrayList<String> markedList;

    /**
     * Walks up from the selected category via getParentId. Example: with selection C, parent B and
     * grandparent A, it adds B, then A, then A's parent ID. It stops once a lookup returns no
     * category, so a null parent ID is also added before the loop ends.
     */
    private void buildMarkedCategoryList() {
        if (this.markedList == null) {
            this.markedList = new ArrayList<>();
        } else {
            this.markedList.clear();
        }
        DataModelManager dataModelManager = getDataModelManager();
        if (this.getFilter() != null) {
            String categoryId = this.getFilter().getCategoryId();
            while (categoryId != null) {
                Category category = dataModelManager.getCategory(categoryId);
                if (category != null) {
                    categoryId = category.getParentId();
                    if (!this.markedList.contains(categoryId)) {
                        this.markedList.add(categoryId);
                    }
                } else {
                    categoryId = null;
                }
            }
        }
    }

    /**
     * Builds the ancestor list lazily on first use. Later calls reuse it until
     * buildMarkedCategoryList runs again.
     */
    private boolean isFilterMarked(String categoryId) {
        if (this.markedList == null) {
            this.buildMarkedCategoryList();
        }
        return this.markedList.contains(categoryId);
    }

    /*
     * Returnt eine Liste mit Ländern die auf der Messe ausstellen
     */
    private List<FilterItem> getCountryList(String countryISO) {
        List<FilterItem> countries = new ArrayList<>();
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // The flag passed to the manager is true only when no country is selected.
            Map<String, String> countryList = dataModelManager.getExhibitorCountryList(TextUtils.isEmpty(countryISO));
            Set<Map.Entry<String, String>> entrySet = countryList.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                boolean isChecked = false;
                if (!TextUtils.isEmpty(countryISO)) {
                    isChecked = countryISO.equals(entry.getKey());
                }
                countries.add(new FilterItem(entry.getValue(), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_COUNTRY,
                        entry.getKey(), isChecked));
            }
        }
        // Sorting happens before the "All" row is inserted at index 0, so "All" always stays
        // first. It is checked when no country is set.
        Collections.sort(countries);
        countries.add(0, new FilterItem(getString(R.string.filter_all),
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_COUNTRY,
                null,
                TextUtils.isEmpty(countryISO)));
        return countries;
    }

    /*
     * Returnt eine Liste mit den Hallen auf der Messe zum filtern
     */
    private List<FilterItem> getLocationList(String hallID, Context context) {
        List<FilterItem> locations = new ArrayList<>();
        // The halls come back ordered with active halls first.
        List<String> sorted = getHallsSortedWithName(hallID, context);
        // Walks the sorted halls backwards. Halls whose mapped name differs from the ID are
        // inserted at the front, keeping their order. The others are appended, which reverses
        // their order. Example: sorted [A, D, E], where only A has a name, gives [A, E, D].
        for (int i = sorted.size() - 1; i >= 0; i--) {
            String id = sorted.get(i);
            String hallName = HallMapper.getHallName(getContext(), id);
            boolean isChecked = false;
            if (!TextUtils.isEmpty(hallID))
                isChecked = hallID.equals(id);

            if (!id.equals(hallName)) {
                locations.add(0, new FilterItem(hallName, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_LOCATION,
                        id, isChecked));
            } else {
                locations.add(new FilterItem(hallName, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_LOCATION,
                        id, isChecked));
            }
        }

        locations.add(0, new FilterItem(getString(R.string.filter_all),
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_LOCATION,
                null,
                TextUtils.isEmpty(hallID)));
        return locations;
    }

    /**
     * Sort hall list based on active halls
     *
     * @param hallId
     * @param context
     * @return sorted list
     */
    private List<String> getHallsSortedWithName(String hallId, Context context) {
        // Returns the hall IDs sorted by ExhibitorFilter.sortHalls, then regrouped in the order of
        // the fairground's active hall IDs, matched through HallMapper. Halls matching no active
        // ID follow in sorted order. Without a fair configuration or fairground, the plain sorted
        // list is returned. Without a manager, the list is empty.
        List<String> sortedLocations = new ArrayList<>();
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // Copied into a new list so the sort does not change the list the manager returned.
            List<String> locations = new ArrayList<>(dataModelManager.getExhibitorHallList(TextUtils.isEmpty(hallId)));
            ExhibitorFilter.sortHalls(locations);
            if (dataModelManager.getFairConfiguration()!=null && dataModelManager.getFairConfiguration().getFairground()!=null) {
                for (String activeId : dataModelManager.getFairConfiguration().getFairground().getActiveHallIds()) {
                    for (String id : locations) {
                        String hall = HallMapper.getHallId(context, id);
                        if (activeId.equals(hall)) {
                            sortedLocations.add(id);
                        }
                    }
                }

                // halls other than active hall ids  will be added to sorted ones array at last
                if (sortedLocations.size() != locations.size()) {
                    for (String id : locations) {
                        if (!sortedLocations.contains(id)) {
                            sortedLocations.add(id);
                        }
                    }
                }
            } else {
                return locations;
            }
        }
        return sortedLocations;
    }

    /*
     * Returnt eine Liste mit den Zonen auf der Messe zum filtern
     */
    private List<FilterItem> getZoneList(String zoneID) {
        List<FilterItem> zones = new ArrayList<>();
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            Map<String, String> zoneList = dataModelManager.getExhibitorZoneList();

            Set<Map.Entry<String, String>> entrySet = zoneList.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // Compares in this direction, so a null zoneID just leaves every zone unchecked.
                boolean isChecked = entry.getKey().equals(zoneID);
                zones.add(new FilterItem(entry.getValue(), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_ZONE,
                        entry.getKey(), isChecked));
            }
        }
        Collections.sort(zones);
        zones.add(0, new FilterItem(getString(R.string.filter_all),
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_ZONE,
                null,
                TextUtils.isEmpty(zoneID)));
        return zones;
    }

    /**
     * Gibt die Liste mit den Specials zurück.
     *
     * @return Liste mit den Specials.
     */
    @SuppressWarnings("unused")
    public List<FilterItem> getSpecialList(String specialId) {
        List<FilterItem> specialList = new ArrayList<>();
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // Fetched through the overridable hook below, so a subclass can narrow which specials
            // are offered.
            LinkedHashMap<String, Special> specialMap = getRelevantSpecials(dataModelManager);
            Set<Map.Entry<String, Special>> entries = specialMap.entrySet();
            for (Map.Entry<String, Special> entry : entries) {
                boolean isChecked = false;
                if (!TextUtils.isEmpty(specialId)) {
                    isChecked = specialId.equals(entry.getKey());
                }
                // Unlike the other lists, special rows also carry the special's icon.
                specialList.add(new FilterItem(entry.getValue().getName(), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_SPECIAL,
                        entry.getKey(), isChecked, entry.getValue().getIcon()));
            }
        }
        Collections.sort(specialList);
        specialList.add(0, new FilterItem(getString(R.string.filter_all),
                FilterItem.VIEW_TYPE_SELECT,
                FilterItem.FILTER_TYPE_SPECIAL,
                null,
                TextUtils.isEmpty(specialId)));

        return specialList;
    }

    /**
     * Hook that by default returns the manager's relevant specials. Insertion order is lost
     * anyway, because getSpecialList sorts the rows.
     */
    protected LinkedHashMap<String, Special> getRelevantSpecials(DataModelManager dataModelManager) {
        return dataModelManager.getRelevantSpecials();
    }

    /**
     * Makes one row per parallel fair from the fair configuration, with no "All" row. A fair
     * already in the filter's map uses the stored name and active flag. A fair whose key maps to
     * null is left out. All others are unchecked with the configured name. The list is empty
     * without a configuration.
     */
    public List<FilterItem> getParallelFairs(HashMap<String, ParallelFairFilterModel> currentParallelFairs) {
        List<FilterItem> parallelFairs = new ArrayList<>();

        FairConfiguration fairConfiguration = getFairConfiguration();
        if (fairConfiguration != null) {
            Map<String, FairConfiguration.ParallelFair> parallelFairsList = fairConfiguration.getParallelFairsForFilter();

            Set<Map.Entry<String, FairConfiguration.ParallelFair>> entrySet = parallelFairsList.entrySet();
            for (Map.Entry<String, FairConfiguration.ParallelFair> entry : entrySet) {
                if (currentParallelFairs != null && currentParallelFairs.containsKey(entry.getKey())) {
                    ParallelFairFilterModel activeParallelFair = currentParallelFairs.get(entry.getKey());
                    if (activeParallelFair != null) {
                        FilterItem item = new FilterItem(activeParallelFair.getName(),
                                FilterItem.VIEW_TYPE_SELECT,
                                FilterItem.FILTER_TYPE_PARALLEL_FAIR,
                                entry.getKey(), activeParallelFair.isActive());

                        parallelFairs.add(item);
                    }
                } else {
                    FilterItem item = new FilterItem(entry.getValue().getName(),
                            FilterItem.VIEW_TYPE_SELECT,
                            FilterItem.FILTER_TYPE_PARALLEL_FAIR,
                            entry.getKey(), false);
                    parallelFairs.add(item);
                }
            }

            Collections.sort(parallelFairs);
        }

        return parallelFairs;
    }

    @Override
    public int getFragmentType() {
        // The top-level page is modal; drill-down pages are sub pages.
        if (mParentFilterItem == null) {
            return TYPE_MODAL;
        }
        return TYPE_SUB;
    }

    /**
     * A null item gets view type -1 and filter type -1, so nothing happens. Category and parent
     * rows open a deeper page. Select rows flip or toggle the matching part of the filter, passing
     * the row name for display. The list is then rebuilt in place so the checkmarks follow the new
     * filter state.
     */
    @Override
    public void onFilterItemClick(FilterItem item) {
        int viewType = -1;
        if (item != null)
            viewType = item.getViewType();
        int filterType = -1;
        if (item != null)
            filterType = item.getFilterType();

        if (FilterItem.VIEW_TYPE_CATEGORY == viewType || FilterItem.VIEW_TYPE_PARENT == viewType) {
            showNextFilterPage(item);
        } else if (FilterItem.VIEW_TYPE_SELECT == viewType) {
            ExhibitorFilter filter = getFilter();
            if (FilterItem.FILTER_TYPE_NOVELTY == filterType) {
                // Turning novelties on also hands over the novelty product IDs, which may be null
                // without a manager.
                filter.setNovelty(!filter.isNovelty(), getNoveltyProducts(), item.getName());
            } else if (FilterItem.FILTER_TYPE_PRESS_RELEASE == filterType) {
                filter.setPressRelease(!filter.isPressRelease(), item.getName());
            } else if (FilterItem.FILTER_TYPE_CATEGORY == filterType) {
                filter.toggleCategory(item.getId(), item.getName());
            } else if (FilterItem.FILTER_TYPE_LOCATION == filterType) {
                filter.toggleLocation(item.getId(), item.getName());
            } else if (FilterItem.FILTER_TYPE_ZONE == filterType) {
                filter.toggleZone(item.getId(), item.getName());
            } else if (FilterItem.FILTER_TYPE_SPECIAL == filterType) {
                filter.toggleSpecial(item.getId(), item.getName());
            } else if (FilterItem.FILTER_TYPE_COUNTRY == filterType) {
                filter.toggleCountry(item.getId(), item.getName());
            } else if (FilterItem.FILTER_TYPE_PARALLEL_FAIR == filterType) {
                filter.toggleParallelFair(item.getId(), item.getName());
            } else if (FilterItem.FILTER_TYPE_VISITED == filterType) {
                filter.setVisited(!filter.isVisited(), item.getName());
            } else if (FilterItem.FILTER_TYPE_NOTE == filterType) {
                filter.setNote(!filter.isNote(), item.getName());
            } else if (FilterItem.FILTER_TYPE_PHOTO == filterType) {
                filter.setPhoto(!filter.isPhoto(), item.getName());
            } else if (FilterItem.FILTER_TYPE_APPOINTMENT == filterType) {
                filter.setAppointment(!filter.isAppointment(), item.getName());
            }
            updateFilterList(false);
        }
    }


    protected void showNextFilterPage(FilterItem item) {
        // Compared by identity, so only the exact parent object of this page is skipped.
        if (item != getCurrentFilterItem()) {
            ExhibitorFilterFragment fragment = ExhibitorFilterFragment.newInstance();
            // Set before the fragment is shown, so its first onResume already has the parent item.
            fragment.setFilter(item);
            showFragment(fragment);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Only the top-level page drops the manager's filter, discarding changes that were not
        // applied. Backing out of a child page keeps its changes for the parent page.
        resetFilterChanges();

        return super.onBackPressed();
    }

    /**
     * Builds the top-level rows in a fixed order. Zone, special and parallel fair rows appear only
     * when the data has zones, specials or parallel fairs. The appointment row appears only with
     * calendar read permission. Toggle rows carry their checked state. Drill-down rows show the
     * current choice as their value text.
     */
    public List<FilterItem> getFilterTypes() {
        List<FilterItem> filters = new ArrayList<>();
        ExhibitorFilter filter = getFilter();
        if (filter != null) {
            DataModelManager dataModelManager = getDataModelManager();

            // add Novelties
            FilterItem noveltyItem = new FilterItem(getString(R.string.filter_novelties), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_NOVELTY);
            noveltyItem.setChecked(filter.isNovelty());
            filters.add(noveltyItem);


            FilterItem pressReleaseItem = new FilterItem(getString(R.string.filter_press_release), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PRESS_RELEASE);
            pressReleaseItem.setChecked(filter.isPressRelease());
            filters.add(pressReleaseItem);

            // The cast selects the constructor that takes a String ID. The null ID makes the
            // product group page start from the root category.
            FilterItem productGroupItem = new FilterItem(getString(R.string.exhibitor_product_groups), FilterItem.VIEW_TYPE_CATEGORY, FilterItem.FILTER_TYPE_CATEGORY, (String) null);
            productGroupItem.setValue(filter.getCategoryDisplay());
            filters.add(productGroupItem);

            FilterItem locationItem = new FilterItem(getString(R.string.exhibitor_location), FilterItem.VIEW_TYPE_CATEGORY, FilterItem.FILTER_TYPE_LOCATION, filter.getLocation());
            locationItem.setValue(filter.getLocationDisplay());
            filters.add(locationItem);

            // only shows if the number of zones > 0
            if (dataModelManager != null && dataModelManager.getExhibitorZoneList().size() > 0) {
                FilterItem zoneItem = new FilterItem(getString(R.string.exhibitor_zone), FilterItem.VIEW_TYPE_CATEGORY, FilterItem.FILTER_TYPE_ZONE, filter.getZoneId());
                zoneItem.setValue(filter.getZoneDisplay());
                filters.add(zoneItem);
            }

            FilterItem countryItem = new FilterItem(getString(R.string.filter_country), FilterItem.VIEW_TYPE_CATEGORY, FilterItem.FILTER_TYPE_COUNTRY, filter.getCountryISO3());
            countryItem.setValue(filter.getCountryDisplay());
            filters.add(countryItem);

            if (dataModelManager != null && !dataModelManager.getSpecials().isEmpty()) {
                FilterItem itemSpecial = new FilterItem(getString(R.string.filter_special), FilterItem.VIEW_TYPE_CATEGORY, FilterItem.FILTER_TYPE_SPECIAL, filter.getSpecialId());
                itemSpecial.setValue(filter.getSpecialDisplay());
                filters.add(itemSpecial);
            }

            FairConfiguration fairConfiguration = getFairConfiguration();
            if (fairConfiguration != null && fairConfiguration.hasParallelFair()) {
                FilterItem parallelFairItem = new FilterItem(getString(R.string.filter_parallel_fair),
                        FilterItem.VIEW_TYPE_CATEGORY,
                        FilterItem.FILTER_TYPE_PARALLEL_FAIR,
                        filter.getParallelFairs());

                filters.add(parallelFairItem);
            }

            FilterItem visitedItem = new FilterItem(getString(R.string.common_action_visited), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_VISITED);
            visitedItem.setChecked(filter.isVisited());
            filters.add(visitedItem);

            FilterItem noteItem = new FilterItem(getString(R.string.common_action_note), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_NOTE);
            noteItem.setChecked(filter.isNote());
            filters.add(noteItem);


            FilterItem photoItem = new FilterItem(getString(R.string.common_action_photo), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PHOTO);
            photoItem.setChecked(filter.isPhoto());
            filters.add(photoItem);

            if (checkPermission(Manifest.permission.READ_CALENDAR)) {
                FilterItem appointmentItem = new FilterItem(getString(R.string.common_action_appointment), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_APPOINTMENT);
                appointmentItem.setChecked(filter.isAppointment());
                filters.add(appointmentItem);
            }
        }
        return filters;
    }

    /**
     * Fetched once and cached. Without a manager, a new ExhibitorFilter is used that is not stored
     * in any manager, so Apply cannot persist it.
     */
    protected ExhibitorFilter getFilter() {
        if (mFilter == null) {
            DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
            if (dataModelManager != null) {
                mFilter = dataModelManager.getExhibitorFilter();
            } else {
                mFilter = new ExhibitorFilter();
            }
        }
        return mFilter;
    }

    protected void resetFilterChanges() {
        if (mParentFilterItem == null) {
            // Setting the manager's filter to null discards the working copy. This fragment's
            // cached mFilter reference is left unchanged.
            DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
            if (dataModelManager != null) {
                dataModelManager.setExhibitorFilter(null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.filterApplyButton) {
            onApplyFilter();
        }
    }

    protected void onApplyFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // Persisting happens before the pop, so the exhibitor list sees the stored filter.
            dataModelManager.storeExhibitorFilter();
        }
        popToFragment(ExhibitorListFragment.class);
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        // Child pages are titled by their parent item's name, set in setFilter.
        if (mTitle != null && !mTitle.isEmpty()) {
            return mTitle;
        }
        return mainActivity.getString(R.string.exhibitor_filter_title);
    }

    @Nullable
    public HashSet<String> getNoveltyProducts() {
        DataModelManager dataModelManager = getDataModelManager();
        return dataModelManager != null ? dataModelManager.getNoveltyProductIds() : null;
    }

    public void setSearchMode(int searchMode) {
        mSearchMode = searchMode;
    }

    /**
     * Stores the page's parent item and takes its name as the title. For a category item, the
     * filter's category and display name are updated only if the filter is already loaded; a null
     * ID clears the display name. New instances, as created in showNextFilterPage and onCreate,
     * still have mFilter null, so only the parent and title are set.
     */
    public void setFilter(FilterItem filter) {
        mParentFilterItem = filter;
        if (mParentFilterItem != null) {
            mTitle = filter.getName();
            if (mFilter!=null && FilterItem.FILTER_TYPE_CATEGORY == filter.getFilterType()) {
                mFilter.setCategoryId(filter.getId());
                mFilter.setCategoryDisplay(filter.getId() != null ? filter.getName() : null);
            }
        }
    }
}

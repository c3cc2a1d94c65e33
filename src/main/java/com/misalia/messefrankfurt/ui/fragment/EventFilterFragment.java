/*
 * Lets the user choose which events the event list shows, by program, by day, and by the visited,
 * note, photo and appointment flags. The working filter is an EventFilter taken from the
 * DataModelManager and cached in mFilter. onResume fetches it, builds the item list once, and
 * copies each item's checked state from the filter. A tap changes the filter field behind the item
 * and then re-syncs the whole list from the filter. Apply stores the filter through the manager
 * and returns to EventListFragment; back clears the manager's filter before leaving.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.EventFilter;
import com.misalia.messefrankfurt.model.EventProgram;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterItemRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to select the event filter.
 */
public class EventFilterFragment extends AbstractBaseFragment implements View.OnClickListener,
        FilterItem.OnClickListener {

    public static EventFilterFragment newInstance() {
        return new EventFilterFragment();
    }

    private RecyclerView mFilterRecyclerView;

    private FilterItemRecyclerViewAdapter mFilterAdapter;
    private TextView mFilterButton;
    private LinearLayout mButtonLayout;

    /**
     * Working filter shared with the DataModelManager; edits are written straight into this object
     * and are handed to storage only by onApplyFilter.
     */
    private EventFilter mFilter;
    /**
     * Built once per fragment instance by setUpFilterList and reused on later resumes; null means
     * the list has not been built yet.
     */
    private List<FilterItem> mEventFilters;

    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_filter, container, false);
        mFilterRecyclerView = view.findViewById(R.id.filterList);
        if (getContext() != null) {
            RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(getContext())
                    .setColorResource(R.color.divider)
                    .build();
            mFilterRecyclerView.addItemDecoration(itemDecoration);
        }
        mButtonLayout = view.findViewById(R.id.footerLayout);
        // The whole footer, not only the button text, is the click target that applies the filter.
        mButtonLayout.setOnClickListener(this);
        mFilterButton = view.findViewById(R.id.filterApplyButton);
        mFilterButton.setBackgroundColor(getHighlightColor());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        // Fetched again on each resume so the screen matches the manager's current filter; without
        // a manager mFilter is null here, and getFilter later substitutes a new EventFilter.
        mFilter = dataModelManager != null ? dataModelManager.getEventFilter() : null;
        updateFilterList();
    }

    /**
     * Method to traverse the current filter list and synchronize the selected properties
     * between the filter list items and the stored filter object.
     */
    private void updateFilterList() {
        EventFilter filter = getFilter();
        setUpFilterList();
        // Program and day items share one rule: an item is checked when the filter marks its id as
        // a checked program or its date as a checked day. This pass also sets the Visited item,
        // which setUpFilterList creates without a checked state.
        for (FilterItem filterItem : mEventFilters) {
            switch (filterItem.getFilterType()) {
                case FilterItem.FILTER_TYPE_PROGRAM: // program
                case FilterItem.FILTER_TYPE_DAY: // day
                    filterItem.setChecked(filter.isProgramChecked(filterItem.getId()) || filter.isDayChecked(filterItem.getDate()));
                    break;
                case FilterItem.FILTER_TYPE_VISITED: // visited
                    filterItem.setChecked(filter.isVisited());
                    break;
                case FilterItem.FILTER_TYPE_NOTE: // note
                    filterItem.setChecked(filter.isNote());
                    break;
                case FilterItem.FILTER_TYPE_PHOTO: // photo
                    filterItem.setChecked(filter.isPhoto());
                    break;
                case FilterItem.FILTER_TYPE_APPOINTMENT: // appointment
                    filterItem.setChecked(filter.isAppointment());
                    break;
            }
        }
        // The adapter exists once setUpFilterList has built the list, so after the first build
        // every sync redraws all rows.
        if (mFilterAdapter != null)
            mFilterAdapter.notifyDataSetChanged();
    }

    /**
     * Method to add the various filter items to the RecyclerView on this fragment to allow the
     * user to select them.
     * All available items are added to the RecyclerView, but only those with a true filter value
     * will be highlighted.
     *
     */
    private void setUpFilterList() {
        // Later calls only reattach the adapter, for when a newly inflated view's RecyclerView has
        // none yet; index 1 places the sticky header decoration after the divider added in
        // onCreateView.
        if (mEventFilters != null) {
            if (mFilterRecyclerView.getAdapter() == null) {
                mFilterRecyclerView.setAdapter(mFilterAdapter);
                mFilterRecyclerView.addItemDecoration(new StickyHeaderDecoration(mFilterAdapter), 1);
            }
            return;
        }

        mEventFilters = new ArrayList<>();
        List<Date> days = null;
        List<EventProgram> programs = null;
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // Get list of available days.
            days = dataModelManager.getEventDays(null, null);
        }

        if (dataModelManager != null) {
            // Get list of available programs.
            programs = dataModelManager.getEventProgramList();
        }

        // Add each program to filter list if more than one is available.
        if (programs != null && programs.size() > 1) {
            // Programs are deduplicated by display title: with programs A (id 1), A (id 2) and B,
            // only A with id 1 and B are listed, so selecting A only ever checks id 1.
            List<String> programList = new ArrayList<>();
            for (EventProgram eventProgram : programs) {
                if (!programList.contains(eventProgram.getDisplayTitle())) {
                    FilterItem filterItem = new FilterItem(eventProgram.getDisplayTitle(), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PROGRAM, eventProgram.getId());
                    mEventFilters.add(filterItem);
                    programList.add(eventProgram.getDisplayTitle());
                }
            }
        }

        // Add each available day to the filter list.
        if (days != null && days.size() >= 1) {
            // One day is enough to list days; each item keeps the Date itself, which setDayChecked
            // and isDayChecked later receive.
            for (Date eventDate : days) {
                String displayDay = EventFilter.formatDay(eventDate, Locale.getDefault());
                FilterItem filterItem = new FilterItem(displayDay, FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_DAY, eventDate);
                mEventFilters.add(filterItem);
            }
        }

        // Get existing filter.
        EventFilter filter = getFilter();

        // Add items for Visited, Note, Photos, and Appointments.
        FilterItem filterItem = new FilterItem(getString(R.string.common_action_visited), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_VISITED);
        mEventFilters.add(filterItem);
        filterItem = new FilterItem(getString(R.string.common_action_note), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_NOTE);
        filterItem.setChecked(filter.isNote());
        mEventFilters.add(filterItem);
        filterItem = new FilterItem(getString(R.string.common_action_photo), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_PHOTO);
        filterItem.setChecked(filter.isPhoto());
        mEventFilters.add(filterItem);
        // The appointment item exists only when READ_CALENDAR is already granted.
        if (checkPermission(Manifest.permission.READ_CALENDAR)) {
            filterItem = new FilterItem(getString(R.string.common_action_appointment), FilterItem.VIEW_TYPE_SELECT, FilterItem.FILTER_TYPE_APPOINTMENT);
            filterItem.setChecked(filter.isAppointment());
            mEventFilters.add(filterItem);
        }
        // This fragment is the click listener, so every tap arrives in onFilterItemClick.
        mFilterAdapter = new FilterItemRecyclerViewAdapter(getFairApp(), mEventFilters, this, R.layout.list_item_filter, getHighlightColor());
        mFilterRecyclerView.setAdapter(mFilterAdapter);
        StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration(mFilterAdapter);
        mFilterRecyclerView.addItemDecoration(stickyHeaderDecoration, 1);
    }

    /**
     * Getter method for the Event Filter stored in the Data Model Manager.
     * @return EventFilter object or new empty object.
     */
    protected EventFilter getFilter() {
        // The filter is cached after the first call; with no manager a new EventFilter is used,
        // and onApplyFilter cannot store that one because it also needs the manager.
        if (mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            if (dataModelManager != null) {
                mFilter = dataModelManager.getEventFilter();
            } else {
                mFilter = new EventFilter();
            }
        }
        return mFilter;
    }

    /**
     * Method for clearing any modifications to the filter properties.
     */
    protected void resetFilterChanges() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // Passing null to the manager's setter is how unapplied edits are dropped; it runs
            // from onBackPressed before the base back handling.
            dataModelManager.setEventFilter(null);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the footer is registered with this listener, so it is the only id handled.
        switch (view.getId()) {
            case R.id.footerLayout:
                onApplyFilter();
                break;
        }
    }

    /**
     * Function when the "Apply Filter" button is clicked. The filter will be stored
     * and the user returned to the Event List fragment.
     */
    protected void onApplyFilter() {
        // Without a manager the screen still returns to the event list, with nothing stored.
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            // Tell Data Model Manager to store the current filter.
            dataModelManager.storeEventFilter();
        }
        // Return to the Event List fragment.
        popToFragment(EventListFragment.class);
    }

    @Override
    public boolean onBackPressed() {
        // Clear any changes to the filter.
        resetFilterChanges();
        return super.onBackPressed();
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.event_filter_title);
    }

    @Override
    public void onFilterItemClick(FilterItem filterItem) {
        if (filterItem != null) {
            // Program and day entries take the item's new checked value directly, while the four
            // flag entries flip the filter's own current flag and pass the item name along.
            // updateFilterList then rewrites every item from the filter, so if item and filter
            // disagree, the filter's value is what is shown.
            boolean isChecked = !filterItem.isChecked();
            filterItem.setChecked(isChecked);
            int type = filterItem.getFilterType();
            EventFilter filter = getFilter();
            switch (type) {
                case FilterItem.FILTER_TYPE_PROGRAM: // program
                    filter.setProgramChecked(filterItem.getId(), isChecked);
                    break;
                case FilterItem.FILTER_TYPE_DAY: // day
                    filter.setDayChecked(filterItem.getDate(), isChecked);
                    break;
                case FilterItem.FILTER_TYPE_VISITED: // visited
                    filter.setVisited(!filter.isVisited(), filterItem.getName());
                    break;
                case FilterItem.FILTER_TYPE_NOTE: // note
                    filter.setNote(!filter.isNote(), filterItem.getName());
                    break;
                case FilterItem.FILTER_TYPE_PHOTO: // photo
                    filter.setPhoto(!filter.isPhoto(), filterItem.getName());
                    break;
                case FilterItem.FILTER_TYPE_APPOINTMENT: // appointment
                    filter.setAppointment(!filter.isAppointment(), filterItem.getName());
                    break;
            }
            updateFilterList();
        }
    }
}

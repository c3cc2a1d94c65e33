/*
 * Shows the exhibitors' job offers as a sectioned card list, with a sort bar and a search box in
 * the options menu. On resume the offers are copied from the DataModelManager and shown. They are
 * then re-sorted by the order stored in the shared JobOffersFilter, and the sort also re-applies
 * the last search text. Search and sort both end in updateList, which builds the adapter and
 * sticky-header decoration on first use and later only swaps the list. Tapping a card's icon opens
 * its download through MainActivity.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.JobOffersFilter;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.NewsCardAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Joboffers list
 * <p/>
 */
public class JobOffersFragment extends AbstractBaseFragment implements ListContentRecyclerViewAdapter.OnIconClickListener {

    /**
     * Created by updateList on first use and kept when the view is recreated, so later calls only
     * replace its list.
     */
    private NewsCardAdapter mAdapter;
    private StickyHeaderDecoration mDecor;

    private FastScrollRecyclerView mJobOfferList;
    /**
     * Base list of all offers, filled from the DataModelManager. Searching and sorting start from
     * this list, not from what is currently displayed.
     */
    private List<INews> mJobOffers;
    /**
     * Cached by getFilter; holds the sort order that is persisted through the DataModelManager.
     */
    private JobOffersFilter mFilter;

    private TextView mSortButton;
    private View mSortLayout;

    private MenuItem mSearchMenuItem;
    /**
     * Last query from onQueryTextChange. It is re-applied after each sort and put back into the
     * SearchView when the menu is rebuilt.
     */
    private String mSearchString;

    public static JobOffersFragment newInstance() {
        return new JobOffersFragment();
    }

    /** Required empty public constructor */
    public JobOffersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onCreateOptionsMenu, so the search item would
        // not be added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_offers, container, false);

        mJobOfferList = (FastScrollRecyclerView) view.findViewById(R.id.jobList);

        DividerDecoration divider = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mJobOfferList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        mJobOfferList.setLayoutManager(layoutManager);
        mJobOfferList.addItemDecoration(divider);


        mSortButton = (TextView) view.findViewById(R.id.sort_button);
        mSortLayout = view.findViewById(R.id.sort_border);
        // The border of the sort bar takes the fair's primary colour.
        mSortLayout.setBackgroundColor(getPrimaryColor());
        mSortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSortDialog();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);

        mSearchMenuItem = menu.findItem(R.id.options_menu_search);
        setupSearch(mSearchMenuItem);

        // Restores an earlier query after the menu is recreated. Passing true submits it, so the
        // list is filtered again.
        if(!TextUtils.isEmpty(mSearchString)) {
            SearchView search = getSearchView();
            if(search != null) {
                search.setQuery(mSearchString, true);
                search.setIconified(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading comes first so that setSort has mJobOffers to sort. setSort then also stores the
        // filter and updates the button label.
        selectJobOffers();
        setSort(getFilter().getSortOrder());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shows the toolbar title again when the fragment leaves the foreground.
        showToolbarTitle(true);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action is consumed. This path filters the full list but does
        // not store the query in mSearchString.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String sSearch = v.getText().toString();

            List<INews> filteredList = NewsFilter.getFilteredListBySearch(mJobOffers, sSearch);
            updateList(filteredList);

            hideKeyboard(v);
            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        Log.i("Search", query);
        // Each keystroke filters mJobOffers from scratch, so deleting characters widens the result
        // again. The query is kept for later sorts and menu rebuilds.
        List<INews> filteredList = NewsFilter.getFilteredListBySearch(mJobOffers, query);
        updateList(filteredList);
        mSearchString = query;
        return true;
    }

    private void selectJobOffers() {
        // Loads only when nothing is held yet, so returning to the fragment keeps the same list,
        // while an empty list is fetched again on each resume. With no DataModelManager,
        // mJobOffers stays null and updateList does nothing.
        if(mJobOffers == null || mJobOffers.size() == 0) {
            // TODO check if we need a copy of the list
            DataModelManager dataModelManager = getDataModelManager();
            if(dataModelManager != null) {
                // The offers are added to a new ArrayList, so adding to or removing from
                // mJobOffers does not alter the manager's list.
                mJobOffers = new ArrayList<>();
                mJobOffers.addAll(dataModelManager.getExhibitorJobOffers());
            }
        }

        updateList(mJobOffers);
    }


    private void updateList(List<INews> jobOffers) {
        // Nothing is shown before onCreateView has set up the RecyclerView or when no list is
        // given. A null result from an unknown sort key also ends here, leaving the display as it
        // was.
        if (jobOffers == null || mJobOfferList == null) {
            return;
        }

        if(mAdapter == null) {
            mAdapter = new NewsCardAdapter(getFairApp(), jobOffers, getListContentOnClickListener(),
                    R.layout.list_item_joboffer, getHighlightColor(), this);
            // Sections are switched on so the sticky header decoration has headers to draw.
            mAdapter.setSectionsEnabled(true, false);
            mDecor = new StickyHeaderDecoration(mAdapter);
            mJobOfferList.addItemDecoration(mDecor);
            mJobOfferList.setAdapter(mAdapter);
        } else {
            mAdapter.setList(jobOffers);
            // After the view is recreated, the new RecyclerView has no adapter. The existing
            // adapter is attached to it again, together with a new header decoration.
            if(mJobOfferList.getAdapter() == null) {
                mDecor = new StickyHeaderDecoration(mAdapter);
                mJobOfferList.addItemDecoration(mDecor);
                mJobOfferList.setAdapter(mAdapter);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    private void createJobOffers() {
        ExhibitorDownload job1 = new ExhibitorDownload("Advertising Services", "userdata/bata/89173/52fdf2c111984.jpg",
                new Download("Zeigen Sie Format!", "userdata/bata/89173/52ea326b4a732.pdf"),
                "Projekt Manager", "mf_bat_0005392090", "job_offer");

        ExhibitorDownload job2 = new ExhibitorDownload("Sample Exhibitor", "userdata/bata/89174/56e93c5e8a3bf.jpg",
                new Download("Add-Ons: Online-Zusatzleistungen f\u00fcr Ihr Medienpaket", "userdata/bata/89174/59968001bc89d.pdf"),
                "Praktikant", "mf_bat_0005392091", "job_offer");

        ExhibitorDownload job2test = new ExhibitorDownload("Sample Exhibitor test", null,
                new Download("Presse", "userdata/bata/89174/56de932b7bc95.pdf"),
                "ProjektManager", "mf_bat_0005392091", "job_offer");

        ExhibitorDownload job3 = new ExhibitorDownload("Example Venue", "userdata/bata/89176/52eb68e0d0fc1.jpg",
                new Download("examplevenue", "userdata/bata/89176/52e259a797346.pdf"),
                "Entwickler", "mf_bat_0005392093", "job_offer");

        mJobOffers.add(job1);
        mJobOffers.add(job2);
        mJobOffers.add(job2test);
        mJobOffers.add(job3);
    }

    @Override
    public void onIconClick(IListContent item) {
        // Only ExhibitorDownload items carry a download. Other items, and host activities other
        // than MainActivity, are ignored.
        if(item instanceof ExhibitorDownload) {
            ExhibitorDownload exhibitor = (ExhibitorDownload)item;
            FragmentActivity activity = getLifecycleActivity();
            if(activity instanceof MainActivity) {
                ((MainActivity)activity).openDownload(exhibitor.getDownload());
            }
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Reads the title from the fair configuration under the job offers key; returns null when
        // no configuration is loaded.
        FairConfiguration fairConfig = activity.getFairConfiguration();
        if(fairConfig != null) {
            return fairConfig.getTitle("job_offers");
        }
        return null;
    }

    private void showSortDialog() {
        String sortOrder = getFilter().getSortOrder();
        List<SortItem> sortItems = new ArrayList<>();
        // Each option is marked selected when its key equals the current order; for example, a
        // stored "az" checks only the first entry.
        sortItems.add(new SortItem("az", getString(R.string.sort_az), "az".equals(sortOrder)));
        sortItems.add(new SortItem("exhibitor", getString(R.string.label_exhibitor), "exhibitor".equals(sortOrder)));
        showSortDialog(sortItems);
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        // Called by the base class dialog when an option is picked; the chosen key becomes the new
        // sort order.
        super.onSortItemClick(sortItem);
        setSort(sortItem.getKey());
    }

    private void setSort(String sortOrder) {
        // The order is stored before sorting, so the choice is kept even when the list is not
        // loaded yet.
        getFilter().setSortOrder(sortOrder);

        DataModelManager dataModelManager = getDataModelManager();
        if(dataModelManager != null) {
            // The filter is persisted on every call, including the one from onResume that
            // re-applies an unchanged order.
            dataModelManager.storeJobOffersFilter();
        }

        updateSortButton();

        // resort list
        if (!TextUtils.isEmpty(sortOrder) && mJobOffers != null) {

            List<INews> sortedJobOffers = null;

            // Only "az" and "exhibitor" are handled. Any other key leaves sortedJobOffers null,
            // and updateList then keeps the current display.
            switch (sortOrder) {
                case "az":
                    sortedJobOffers = getFilter().sortByName(mJobOffers);
                    break;

                case "exhibitor":
                    sortedJobOffers = getFilter().sortByExhibitor(mJobOffers);
                    break;
            }

            if (sortedJobOffers != null && !TextUtils.isEmpty(mSearchString)) {
                // The stored search runs after sorting, so a pending query still narrows the list
                // after a re-sort.
                sortedJobOffers = NewsFilter.getFilteredListBySearch(sortedJobOffers, mSearchString);
            }

            updateList(sortedJobOffers);
        }
    }

    private void updateSortButton() {
        String sortOrder = getFilter().getSortOrder();

        if(mSortButton != null) {
            // An empty or unrecognized order leaves the button text unchanged.
            if("az".equals(sortOrder)) {
                mSortButton.setText(R.string.sort_az);
            } else if("exhibitor".equals(sortOrder)) {
                mSortButton.setText(R.string.label_exhibitor);
            }
        }
    }

    public JobOffersFilter getFilter() {
        // Resolved once. With a DataModelManager this is the manager's stored filter; otherwise a
        // fresh default filter is used, and storeJobOffersFilter is never called for it.
        if(mFilter == null) {
            DataModelManager dataModelManager = getDataModelManager();
            mFilter = dataModelManager != null ? dataModelManager.getJobOffersFilter() : new JobOffersFilter();
        }

        return mFilter;
    }
}

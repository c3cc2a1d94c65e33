/*
 * Shows session contacts as a fast-scrolling list with sticky section headers, plus a sort button,
 * a horizontal strip of active filter tags, a reset-all link, a search menu item and pull-to-sync.
 * All state lives in one SessionContactFilter taken from the data model manager, which holds the
 * query, the sort order and the checked companies and countries. Search, sort, tag deletion and
 * reset each change that filter and then call loadData. loadData posts one reused runnable that
 * reads the contacts, filters them and rebuilds the adapter and header decoration. onCreateView
 * must run before onResume, because showFilterSettings uses its views without null checks.
 */
package com.misalia.messefrankfurt.ui.fragment;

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
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SessionContactFilter;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionContactStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment for Session Contact List.
 */
public class SessionContactListFragment extends AbstractAdFragment
        implements IListContent.OnClickListener, View.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
     */
    private static final long ONE_DAY = 86_400_000L;

    private FastScrollRecyclerView mRecyclerView;

    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;

    private View.OnClickListener mOnClickListener;

    private TextView mSortButton;
    private TextView mFilterButton;
    private View mSortLayout;
    private View mFilterLayout;
    private TextView mFilterResetAllView;
    private RecyclerView mFilterRecyclerView;
    private FilterRecyclerAdapter mFilterAdapter;

    /**
     * Built once by loadData and reused, so removeCallbacks can find and drop a pending copy
     * before it is posted again.
     */
    private Runnable mLoadDataTask;
    private Handler mHandler;
    /**
     * Cached filter; setting it to null makes the next getFilter call fetch it again from the data
     * model manager.
     */
    private SessionContactFilter mFilter;

    private List<SessionContact> mContactItems;
    private MenuItem mSearchMenuItem;

    private SessionContactStickyViewAdapter mContactAdapter;
    /**
     * Sticky header decoration for the current adapter; kept so it can be removed before a
     * replacement is added.
     */
    private StickyHeaderDecoration mDecor;

    /*
     * Create new instance of this fragment.
     */
    public static SessionContactListFragment newInstance() {
        return new SessionContactListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_session_contact_list, container, false);

        mRecyclerView = view.findViewById(R.id.sessionList);
        mRecyclerView.setPopupBgColor(getHighlightColor());
        mRecyclerView.setThumbColor(getHighlightColor());

        DividerDecoration decoration = (new DividerDecoration.Builder(getLifecycleActivity()))
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider).build();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // Index 0 keeps the divider ahead of the sticky header decoration, which setContacts adds
        // at index 1.
        mRecyclerView.addItemDecoration(decoration, 0);

        int color = getHighlightColor();

        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);

        mPlaceholderTitle = view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);

        // initialize sort button.
        mSortButton = view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);
        Drawable drawable = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_list_dropdown, color);
        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        // initialize filter button.
        mFilterButton = view.findViewById(R.id.filter_button);
        // Unlike the other icons, the filter icon is tinted white, since its surrounding
        // filter_border view is filled with the highlight color below.
        drawable = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);
        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        mSortLayout = view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        mSortLayout.setOnClickListener(this);

        mFilterLayout = view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);

        mFilterRecyclerView = view.findViewById(R.id.filter_tag_list);
        mFilterResetAllView = view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        FrameLayout adContainer = view.findViewById(R.id.adContainer);
        initAdView(adContainer);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        mSearchMenuItem = menu.findItem(R.id.options_menu_search);
        // onResume also calls setupSearch with the stored item; on the first resume that item can
        // still be null, because the menu is only inflated after setHasOptionsMenu.
        setupSearch(mSearchMenuItem);
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error error) {
        // Ends the pull-to-sync started in startSync with a message derived from the error;
        // skipped when the list view no longer exists.
        if (mRecyclerView != null) {
            final String message = getMessageForPullToRefresh(error);
            mRecyclerView.syncHasFinished(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRecyclerView != null) {
            mRecyclerView.setPullDownToSyncListener(this); // enable sync
        }

        setHasOptionsMenu(true);
        setupSearch(mSearchMenuItem);

        // Clearing the cache first means the sort label, tag strip and list below all use the
        // manager's current filter rather than a stale copy.
        mFilter = null;
        updateSortButton();

        showFilterSettings();
        loadData();
    }

    @Override
    public void onPause() {
        // Stops any progress indicator and restores the toolbar title before the fragment leaves
        // the screen.
        hideLoadingProgress();
        showToolbarTitle(true);
        super.onPause();
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration fairConfiguration = activity.getFairConfiguration();
        if (fairConfiguration != null) {
            return fairConfiguration.getTitle("sessions");
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Load session contacts from the data model manager and apply the filter.
     */
    protected void loadData() {
        // The runnable captures the manager from the call that creates it, and it is only created
        // when a manager exists.
        final DataModelManager modelMgr = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        if (modelMgr != null && mLoadDataTask == null) {
            mLoadDataTask = new Runnable() {
                @Override
                public void run() {
                    if (modelMgr != null) {
                        LinkedHashMap<String, SessionContact> contactList = modelMgr.getSessionContacts();
                        if (contactList != null) {
                            // Filtering happens here; setContacts then sorts the result. The
                            // placeholder text is set only after a non-null contact map was read.
                            setContacts(getFilter().getFilteredContacts(contactList.values()));
                            mPlaceholderTitle.setText(getString(R.string.sessions_no_contacts_found));
                        }
                    }
                }
            };
        }

        // The handler is created lazily on the thread of the first call. Removing the pending task
        // before posting collapses bursts: five quick keystrokes leave one queued load, not five.
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            mHandler.removeCallbacks(mLoadDataTask);
        }

        mHandler.post(mLoadDataTask);
    }

    /*
     * Display contacts.
     */
    private void setContacts(List<SessionContact> contacts) {
        // The list is stored even when no view or app is available, but the adapter is only
        // rebuilt when both exist.
        mContactItems = contacts;
        final MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView != null && app != null) {
            SessionContactFilter filter = getFilter();
            filter.sort(mContactItems);

            // Every load builds a new adapter. The company line is hidden only when the sort order
            // is "company".
            mContactAdapter = new SessionContactStickyViewAdapter(app, mContactItems, this, getHighlightColor());
            mContactAdapter.setShowCompany(!"company".equals(filter.getSortOrder()));

            // The old header decoration must be removed, or each reload would stack another one on
            // the list.
            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mContactAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);
            mRecyclerView.setAdapter(mContactAdapter);
            mContactAdapter.setSectionsEnabled(true, false);
            // Clears headers cached from the previous adapter so stale section titles are not
            // drawn.
            mDecor.clearHeaderCache();
        }

        if (mPlaceholderLayout != null) {
            // The placeholder shows only for an empty result; contacts must not be null here.
            mPlaceholderLayout.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
        }

        if (mContactAdapter != null) {
            Log.i("ListSize", String.valueOf(mContactAdapter.getItemCount()));
        }
    }

    /*
     * Get contact filter from data model manager.
     */
    private SessionContactFilter getFilter() {
        // Without a manager a fresh filter is used; it is never stored, because each
        // storeSessionContactFilter call needs the manager.
        if (mFilter == null) {
            final DataModelManager dmMgr = getDataModelManager();
            mFilter = dmMgr != null ? dmMgr.getSessionContactFilter() : new SessionContactFilter();
        }
        return mFilter;
    }

    @Override
    public void onListContentClick(IListContent content){
        // Forwards the click to the hosting activity if it implements the listener; otherwise the
        // click is dropped.
        IListContent.OnClickListener listener = (getLifecycleActivity() instanceof IListContent.OnClickListener) ?
                (IListContent.OnClickListener) getLifecycleActivity() : null;
        if (listener != null) {
            listener.onListContentClick(content);
        }
    }

    @Override
    public void onClick(View view) {

        // An external listener sees every click before the fragment's own handling, including
        // clicks on views not listed below.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }

        int id = view.getId();

        if (id == R.id.sort_border) { // if id of clicked view is sort border view,
            showSortDialog();

        } else if (id == R.id.filter_border) { // if id of clicked view is filter border view,
            showFragment(SessionContactFilterFragment.class, null); //show filter menu fragment

        } else if (id == R.id.resetAllFilterText) { // if id of clicked view is reset all filter view,
            // A null item tells deleteFilter to reset the whole filter.
            deleteFilter(null); //delete filtered tags
        }
    }

    /*
     * Set clickListener for button click events.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Set search query to filterItem.
     */
    private void setQuery(String query) {
        // The query is kept in the shared filter but not passed to storeSessionContactFilter,
        // unlike sort and tag changes.
        final SessionContactFilter filter = getFilter();
        filter.setQuery(query);
        loadData();
    }

    @Override
    public String getQuery() {
        return getFilter().getQuery();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action triggers a query; returning false leaves further handling of the
        // event to the framework.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard(v);
            setQuery(v.getText().toString());
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called for each text change; the handler in loadData coalesces rapid calls into one
        // pending load.
        setQuery(newText);
        return true;
    }

    /**
     * Display sort dialog.
     */
    private void showSortDialog() {

        // Each option is marked selected when its key equals the current order. With a null order
        // none is marked, although the button shows last name.
        String orderBy = getFilter().getSortOrder();

        List<SortItem> sortItemList = new ArrayList<>();
        sortItemList.add(new SortItem("last_name", getString(R.string.order_by_last_name),
                "last_name".equals(orderBy)));
        sortItemList.add(new SortItem("first_name", getString(R.string.order_by_first_name),
                "first_name".equals(orderBy)));
        sortItemList.add(new SortItem("company", getString(R.string.order_by_company),
                "company".equals(orderBy)));
        sortItemList.add(new SortItem("country", getString(R.string.order_by_country),
                "country".equals(orderBy)));

        showSortDialog(sortItemList);
    }

    /*
     * Update sort button based on selected sort order.
     */
    private void updateSortButton() {
        String orderBy = getFilter().getSortOrder();

        if (mSortButton != null) {
            if ("country".equals(orderBy)) {
                mSortButton.setText(R.string.order_by_country);
            } else if ("first_name".equals(orderBy)) {
                mSortButton.setText(R.string.order_by_first_name);
            } else if ("company".equals(orderBy)) {
                mSortButton.setText(R.string.order_by_company);
            } else {
                // Any other sort order, including null, is sorted and labelled as last name.
                mSortButton.setText(R.string.order_by_last_name);
            }
        }
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        super.onSortItemClick(sortItem);
        // Applies the chosen key before tracking the page, so the tracked state already reflects
        // the new order.
        setSort(sortItem.getKey());
        trackPage(this);
    }

    /*
     * Set sort order for custom list sorting.
     */
    private void setSort(String orderBy) {
        // Persists the order, updates the button label and reloads, in that order, so the reload
        // sorts with the new key.
        getFilter().setSortOrder(orderBy);
        final DataModelManager dmMgr = getDataModelManager();
        if (dmMgr != null) {
            dmMgr.storeSessionContactFilter();
        }
        updateSortButton();
        loadData();
    }

    /**
     * Show filtered tag list.
     */
    private void showFilterSettings() {

        // Rebuilds the tag strip from the filter's selected items on each call.
        List<FilterItem> items = getFilter().getSelectedFilterItems(getLifecycleActivity());

        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), RecyclerView.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);

        mFilterAdapter = new FilterRecyclerAdapter(items);
        // Deleting a single tag goes through deleteFilter with that tag.
        mFilterAdapter.setOnDeleteFilterListener(item -> deleteFilter(item));
        mFilterRecyclerView.setAdapter(mFilterAdapter);

        // The reset-all link is visible only while at least one tag is shown.
        mFilterResetAllView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Delete filter tag and reset filter.
     */
    private void deleteFilter(FilterItem item) {

        // A null item, from the reset-all link, clears everything. Otherwise only the matching
        // company or country is unchecked, and other filter types are only removed from the strip.
        if (item == null) { // if item of clicked view is null,
            resetFilter(); // reset filter
        } else {

            // filter type 13: company, 14: country
            if (item.getFilterType() == FilterItem.FILTER_TYPE_COMPANY) {
                getFilter().setCompanyChecked(item.getId(), false);
            } else if (item.getFilterType() == FilterItem.FILTER_TYPE_CONTACT_COUNTRY) {
                getFilter().setCountryChecked(item.getId(), false);
            }

            mFilterAdapter.removeItem(item);

            // When the last tag is removed, resetFilter runs too, which also hides the reset-all
            // link.
            if (mFilterAdapter.getItemCount() == 0) { // if item count is 0,
                resetFilter(); // reset filter
            }
        }

        // Both branches persist the filter before the reload.
        DataModelManager dataMgr = getDataModelManager();
        if (dataMgr != null) {
            dataMgr.storeSessionContactFilter();
        }

        loadData();
    }

    /*
     * Reset filter item list.
     */
    private void resetFilter() {
        // Clears the filter, then empties the tag strip and hides the reset-all link to match.
        getFilter().clear();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    @Override
    public void startSync() {
        if (mRecyclerView != null) {
            // Shows the searching message; onCheckForUpdatesFinished ends the sync when
            // checkForUpdates reports back.
            mRecyclerView.startSync(getString(R.string.searching_new_content));
        }
        checkForUpdates();
    }

    @Override
    protected int getMasterTagId() {
        // The ad tag id for this screen comes from an integer resource.
        return getResources().getInteger(R.integer.ad_session_contacts);
    }

    @Override
    public int getFragmentType() {
        return TYPE_DASH;
    }

    @Override
    public void onListContentClick(String menuId, String key, IListContent listContent) {
    }
}

/*
 * Shows the fair's exhibitors in a fast-scroll list with a sort bar, a filter bar with removable
 * filter chips, a placeholder for empty results, an ad slot and pull-down sync. Its behaviour
 * depends on bits in mSearchMode. Offline mode loads exhibitors from the DataModelManager in the
 * LoadExhibitor background task, sorts them locally under sticky headers and fetches a promoted
 * top entry. Online mode sends the ExhibitorFilter to the DataSyncManager and pages results behind
 * a "Loading" row. On each resume, init chooses between cached items, an offline reload and an
 * online search.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.net.ExhibitorSearchResult;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FilterRecyclerAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;

/**
 * Handles three kinds of input: row clicks from the list adapter, pull-down sync from the recycler
 * view, and clicks on the sort bar, filter bar and reset-all text. By default both mode bits are
 * set, so offline loading drives the list and a submitted search opens a separate online-only
 * instance.
 */
public class ExhibitorListFragment extends AbstractAdFragment implements IListContent.OnClickListener, PullToRefreshRecyclerview.OnPullDownToSyncListener, View.OnClickListener {

    private FastScrollRecyclerView mRecyclerView;
    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    /**
     * Last result of an offline load. It is written by the background task. loadData shows the
     * loading circle only while this is still null, so only the first load shows it.
     */
    protected List<Exhibitor> list = null;
    /**
     * Copy of list typed as list content, handed to setExhibitors after each offline load.
     */
    private List<IListContent> exhibitors;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubtitle;
    /**
     * List currently bound to the adapter; addExhibitors appends further pages to it. It is
     * cleared on detach so that the next init reloads instead of reusing it.
     */
    private List<IListContent> mItems;
    private ProgressBar loadingCircle;
    /**
     * Id of the promoted exhibitor, set by a top-box result or by an online search.
     * getTopExhibitor compares it against its cached entry.
     */
    private String mTopExhibitorId;
    private String mTopProductId;
    private ListContentStickyViewAdapter mAdapter;
    private StickyHeaderDecoration mDecor;
    /**
     * True when the data model holds no exhibitors at all. It picks between the "no content" and
     * "not found" placeholder titles.
     */
    private boolean noContent;
    private TextView mSortButton;
    private FrameLayout mFilterLayout;
    private RecyclerView mFilterRecyclerView;
    private TextView mFilterResetAllView;
    private FilterRecyclerAdapter mFilterAdapter;
    /**
     * Cached filter from getFilter. init clears it on every resume so the filter is fetched again
     * from the DataModelManager.
     */
    private ExhibitorFilter mFilter;
    /**
     * Query used by the last completed load. init compares it with the filter's query to detect a
     * change made while paused.
     */
    private String mFilterQuery;
    private int color;
    private SpecialListContent mTopExhibitor;
    private TextView mFilterButton;
    private LinearLayout mSortLayout;
    /**
     * Pending online search request. While it is non-null, back press cancels it and clicks on the
     * Loading row are ignored.
     */
    private Call mSearchCall;
    // bit 1: offline search, bit 2: online search
    private int mSearchMode = ExhibitorFilter.SEARCH_MODE_OFFLINE | ExhibitorFilter.SEARCH_MODE_ONLINE;
    private SpecialListContent mTopProduct;

    public static ExhibitorListFragment newInstance() {
        return new ExhibitorListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and no search item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exhibitor_list, container, false);

        mRecyclerView = view.findViewById(R.id.exhibitorsList);
        // The highlight colour is read once and reused for the scroller popup and thumb, the
        // placeholder texts, the sort and filter bars and the reset-all text.
        color = getHighlightColor();
        mRecyclerView.setPopupBgColor(color);
        mRecyclerView.setThumbColor(color);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // The divider builder needs a Context. Without one the list is shown without dividers, and
        // the divider is not decoration 0 when the sticky header is inserted at index 1.
        if (getContext() != null) {
            RecyclerView.ItemDecoration itemDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            mRecyclerView.addItemDecoration(itemDecoration);
        }

        mPlaceholderLayout = view.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        mPlaceholderSubtitle = view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubtitle.setTextColor(color);

        loadingCircle = view.findViewById(R.id.loadingCircle);

        mSortButton = view.findViewById(R.id.sort_button);
        mSortButton.setTextColor(color);
        // The sort arrow is tinted with the highlight colour, while the filter icon is white.
        Drawable drawable = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_list_dropdown, color);

        mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        mFilterButton = view.findViewById(R.id.filter_button);
        Drawable filterIcon = TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.ic_exhibitor_filter, Color.WHITE);

        mFilterButton.setCompoundDrawablesWithIntrinsicBounds(filterIcon, null, null, null);

        mSortLayout = view.findViewById(R.id.sort_border);
        mSortLayout.setBackgroundColor(color);
        // Both bars and the reset-all text send their clicks to onClick, which dispatches by view
        // id.
        mSortLayout.setOnClickListener(this);
        mFilterLayout = view.findViewById(R.id.filter_border);
        mFilterLayout.setBackgroundColor(color);
        mFilterLayout.setOnClickListener(this);

        mFilterRecyclerView = view.findViewById(R.id.filter_tag_list);

        mFilterResetAllView = view.findViewById(R.id.resetAllFilterText);
        mFilterResetAllView.setTextColor(color);
        mFilterResetAllView.setOnClickListener(this);

        // add ad to layout
        FrameLayout adContainer = view.findViewById(R.id.adContainer);
        initAdView(adContainer);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.options_menu_search);
        setupSearch(searchItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // init must run first: it clears the cached filter, and updateSortButton and
        // showFilterSettings then read the freshly fetched one.
        init();
        updateSortButton();
        showFilterSettings();
        initPullDown();

        // Paired with resetWindowSoftInputMode in onPause, so the adjusted input mode applies only
        // while this list is resumed.
        adjustWindowSoftInputMode();
    }

    protected void init() {
        // Dropping the cached filter makes getFilter fetch it again, so a filter stored while this
        // fragment was paused is the one used below.
        mFilter = null;
        if (!TextUtils.equals(mFilterQuery, getFilter().getQuery())) {
            // query changed since the last load
            getFilter().setModified(true);
        }

        // Cached items are reused only when the filter is unmodified. Otherwise the offline branch
        // wins whenever its bit is set, as in the default mode with both bits. The online branch
        // runs only in an online-only instance, and it restarts from the first result.
        if (mItems != null && !getFilter().isModified()) {
            setExhibitors(mItems);

            showLoadingCircle(false);
        } else if (isSearchModeOffline()) {
            loadData();
        } else if (isSearchModeOnline()) {
            getFilter().setResultsPosition(0);
            onOnlineSearch(getFilter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any visible search progress is hidden and the toolbar title restored before the fragment
        // leaves the screen.
        hideLoadingProgress();
        showToolbarTitle(true);

        resetWindowSoftInputMode();
        removePullDown();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Forgets the bound list so that a reattached fragment loads fresh data in init.
        mItems = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A submitted search starts an online search only when the online bit is set. In the
        // default mode any non-empty query is sent. In an online-only instance, resubmitting the
        // query the filter already holds does nothing. Returning false leaves the editor action to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH && isSearchModeOnline()) {
            String query = v.getText().toString();

            ExhibitorFilter filter = getFilter();
            if (filter != null && !TextUtils.isEmpty(query) && (isSearchModeOffline() || !filter.queryEquals(query))) {
                setQuery(query);
                filter.setResultsPosition(0);
                onOnlineSearch(filter);

                hideKeyboard(v);

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Only offline mode filters as the user types, and it reloads only when the text differs
        // from the filter's query. The filter is stored after every change either way. An
        // online-only instance ignores typing and waits for a submit in onEditorAction.
        if (isSearchModeOffline()) {
            ExhibitorFilter filter = getFilter();
            if (!filter.queryEquals(query)) {
                setQuery(query);
                loadData();
            }

            DataModelManager dm = getDataModelManager();
            if (dm != null) {
                dm.setExhibitorFilter(filter);
                dm.storeExhibitorFilter();
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        // The reset-all text passes null to deleteFilter, which means clear every filter rather
        // than a single chip.
        if (viewID == R.id.sort_border) {
            showSortDialog();
        } else if (viewID == R.id.filter_border) {
            onFilterButtonPressed();
        } else if (viewID == R.id.resetAllFilterText) {
            deleteFilter(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        // While a search request is pending, back cancels it and consumes the press. Otherwise
        // false lets normal back navigation happen.
        if (mSearchCall != null) {
            mSearchCall.cancel();
            mSearchCall = null;
            hideLoadingProgress();

            return true;
        }

        return false;
    }

    @Override
    protected int getMasterTagId() {
        return getResources().getInteger(R.integer.ad_exhibitor_list);
    }

    // -----------------------------------------------------------------------------------
    // Data loading
    // -----------------------------------------------------------------------------------

    @Override
    public String getTitle(MainActivity mainActivity) {
        // The list title comes from the fair configuration under the key "exhibitor". It is null
        // until a configuration is available.
        FairConfiguration config = mainActivity.getFairConfiguration();
        if (config != null) {
            return config.getTitle("exhibitor");
        } else {
            return null;
        }
    }

    private void addExhibitors(List<IListContent> items) {
        // Pagination: the trailing "Loading" placeholder is removed from the adapter, whose list
        // is mItems, before the next page goes in. The new page may end with its own placeholder.
        if (mAdapter != null && mItems != null) {
            // Only a non-null page removes the trailing Loading row. A null page leaves both the
            // list and its Loading row as they were.
            if (items != null) {
                mAdapter.removeLoadingItem();
                mAdapter.addItems(items);
            }
        }
    }

    /**
     * The adapter is created on the first call and later only given the new list. Calling this
     * before the view exists still records mItems, so a later init can reuse them.
     */
    protected void setExhibitors(List<IListContent> items) {
        mItems = items;

        MesseFrankfurtApp app = getFairApp();
        if (mRecyclerView != null && app != null) {
            if (mAdapter == null) {
                mAdapter = new ListContentStickyViewAdapter(app, mItems, this, R.layout.list_item_exhibitor, getHighlightColor());
            } else {
                mAdapter.setList(items);
            }

            // Any previous sticky-header decoration is removed before a new one is inserted at
            // index 1. This keeps a single header decoration after the divider.
            if (isSearchModeOffline()) {
                if (mDecor != null) {
                    mRecyclerView.removeItemDecoration(mDecor);
                }

                mDecor = new StickyHeaderDecoration(mAdapter);
                mRecyclerView.addItemDecoration(mDecor, 1);

            }
            // In offline mode the list is sorted in place using the fair's hall order, and the top
            // box is requested asynchronously. Sections are turned on, grouped by location when
            // that is the current sort. The header cache is cleared because the rows under each
            // header have changed.
            if (isSearchModeOffline()) {
                FairConfiguration config = getFairConfiguration();
                List<String> hallSortOrder = config != null ? config.getHallSortOrderArray() : null;
                sortOffline(items, hallSortOrder, getContext());
                loadTopBox();

                setSectionsEnabled(true, getFilter().isSortByLocation(mSearchMode));

                mDecor.clearHeaderCache();
            } else {
                // In online mode the top row comes from mTopExhibitorId, and sections are turned
                // off.
                SpecialListContent topExhibitor = getTopExhibitor();
                mAdapter.setTopContent(0, topExhibitor);

                setSectionsEnabled(false, false);
            }

            // The adapter is attached again after every update, including when it was only given a
            // new list.
            mRecyclerView.setAdapter(mAdapter);
        }

        if (mPlaceholderLayout != null) {
            // The placeholder appears when the new list is null or empty and the adapter holds at
            // most one row. Otherwise it is hidden.
            if (((items == null) || (items.size() <= 0)) && (mAdapter == null || mAdapter.getItemCount() <= 1)) {
                showPlaceholderLayout();
            } else {
                hidePlaceholderLayout();
            }
        }
    }

    protected List<IListContent> getExhibitors() {
        return mItems;
    }

    protected ListContentStickyViewAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Delegates sorting to the filter. The method is protected, so a subclass can replace the
     * ordering.
     */
    protected void sortOffline(List<IListContent> list, List<String> hallSortOrder, Context context) {
        getFilter().sortOffline(list, hallSortOrder, context);
    }

    protected void setSectionsEnabled(boolean enabled, boolean sortByLocation) {
        if (mAdapter != null) {
            mAdapter.setSectionsEnabled(enabled, sortByLocation);
        }
    }

    /**
     * Shows the top row only for a non-empty id that resolves to a known exhibitor, and only when
     * the adapter already has rows. In that case a "TopOfSearch" view is tracked with the current
     * query. A null or empty id, or an unknown exhibitor, removes any row at position 0.
     */
    public void setOnlineSearchTopExhibitorId(String id) {
        mTopExhibitorId = id;

        if (mAdapter != null) {
            SpecialListContent topExhibitor = !TextUtils.isEmpty(id) ? getTopExhibitor() : null;
            if (topExhibitor != null && mAdapter.getItemCount() > 0) {
                trackProduct(id, "TopOfSearch", getQuery(), null, "view", null);

                mAdapter.setTopContent(0, topExhibitor);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.removeTopContent(0);
            }
        }
    }

    public SpecialListContent getTopExhibitor() {
        // The cached entry is rebuilt only when nothing is cached or a non-empty id differs from
        // the cached id. An empty id keeps an existing cache. For example, with a cached entry "A"
        // and id "B", the entry is looked up again; if B is unknown, the cache becomes null.
        if (mTopExhibitor == null || (!TextUtils.isEmpty(mTopExhibitorId) && !mTopExhibitorId.equals(mTopExhibitor.getId()))) {
            Exhibitor exhibitor = null;
            DataModelManager dm = getDataModelManager();
            if (dm != null && !TextUtils.isEmpty(mTopExhibitorId)) {
                exhibitor = dm.getExhibitorById(mTopExhibitorId, false);
            }

            mTopExhibitor = exhibitor != null ? new SpecialListContent(exhibitor, "TopExhibitor") : null;
        }

        return mTopExhibitor;
    }

    public SpecialListContent getTopProduct() {
        // The cached entry is rebuilt only when nothing is cached or a non-null id differs from
        // the cached one's id.
        if (mTopProduct == null || (mTopProductId != null && !mTopProductId.equals(mTopProduct.getId()))) {
            Product product = null;
            DataModelManager dm = getDataModelManager();
            if (dm != null && mTopProductId != null) {
                product = dm.getProduct(mTopProductId);
            }

            // If the id is null or the product is unknown, the cache stays null, so the next call
            // tries the lookup again.
            mTopProduct = product != null ? new SpecialListContent(product, "TopProduct") : null;
        }

        return mTopProduct;
    }

    protected void loadData() {
        if (mRecyclerView != null) {
            mRecyclerView.removeSync();

        }
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());

        // Later reloads after a sort or filter change keep the previous rows visible instead of
        // showing the circle.
        if (list == null) {
            showLoadingCircle(true);
        }
        ExhibitorFilter filter = getFilter();

        // The background load starts only when a data manager exists. Otherwise nothing is loaded
        // and the list keeps its current state.
        if (dataModelManager != null && filter != null) {
            new LoadExhibitor().execute();
        }
    }

    protected void loadTopBox() {

        // A top entry is shown only for an empty filter or a filter with just a category. Any
        // other filter removes the top row and skips the request.
        if (!getFilter().isEmpty() && !getFilter().isOnlyCategory()) {
            if (mAdapter != null) {
                mAdapter.removeTopContent(0);
            }

            return;
        }

        DataSyncManager dsm = MesseFrankfurtApp.getDataSyncManager(getLifecycleActivity());
        if (dsm != null) {
            dsm.loadTopBoxExhibitor(getFilter(), new DataSyncManager.DataSyncCallback<ExhibitorSearchResult>() {
                @Override
                public void onSuccess(ExhibitorSearchResult result) {
                    // The result is applied on the UI thread through the activity. A null result,
                    // or a fragment with no activity, leaves the list unchanged.
                    Activity act = getLifecycleActivity();
                    if (act != null && result != null) {
                        act.runOnUiThread(() -> {
                            String topOfType = null;
                            String contentId = null;
                            String exhibitorId = null;
                            String productId = null;

                            mTopExhibitorId = result.getTopExhibitorId();
                            mTopProductId = result.getTopProductId();

                            SpecialListContent topContent = null;
                            // Three result kinds are checked in this order. Top of category shows
                            // the exhibitor, with the category id as tracking content. Top product
                            // shows the product, whose parent and subtitle come from the top
                            // exhibitor. Top company shows the exhibitor.
                            if (mTopExhibitorId != null || mTopProductId != null) {
                                if (result.isTopOfCategory()) {
                                    topContent = getTopExhibitor();
                                    if (topContent != null) {
                                        exhibitorId = getTopExhibitor() != null ? getTopExhibitor().getId() : null;
                                        contentId = getFilter().getCategoryId();
                                        topOfType = "TopOfCategory";
                                    }
                                } else if (result.isTopProduct()) {
                                    topContent = getTopProduct();
                                    if (topContent != null) {
                                        topContent.setParentItem(getTopExhibitor());
                                        if (getTopExhibitor() != null) {
                                            topContent.setSubTitle(getTopExhibitor().getDisplayTitle());
                                        }

                                        exhibitorId = getTopExhibitor() != null ? getTopExhibitor().getId() : null;
                                        productId = getTopProduct().getId();
                                        topOfType = "TopProduct";
                                    }
                                } else if (result.isTopCompany()) {
                                    topContent = getTopExhibitor();
                                    if (topContent != null) {
                                        exhibitorId = getTopExhibitor() != null ? getTopExhibitor().getId() : null;
                                        topOfType = "TopCompany";
                                    }
                                }
                            }

                            if (mAdapter != null) {
                                // A "view" event is tracked only when a top row is actually
                                // placed. An empty adapter or an unresolved entry removes the top
                                // row instead.
                                if (topContent != null && mAdapter.getItemCount() > 0) {
                                    trackProduct(exhibitorId, topOfType, contentId, productId, "view", null);
                                    mAdapter.setTopContent(0, topContent);
                                } else {
                                    mAdapter.removeTopContent(0);
                                }
                            }

                        });

                    }
                }

            });
        }
    }

    private void onOnlineSearch(ExhibitorFilter filter) {
        DataSyncManager dsm = MesseFrankfurtApp.getDataSyncManager(getLifecycleActivity());
        // Without the app, a network connection or a sync manager, the search is silently skipped.
        if (getFairApp() != null && isNetworkAvailable() && dsm != null && filter != null) {
            // The full progress indicator appears only for the first page. Follow-up pages rely on
            // the Loading row instead.
            if (filter.getStart() == 0) {
                showLoadingProgress();
            }
            if (getSearchView() != null) {
                getSearchView().clearFocus();
            }

            // On success the filter's paging position and total are updated before the UI step, so
            // a later Loading click continues from there. On failure the error message is shown.
            // Both paths clear mSearchCall on the UI thread.
            mSearchCall = dsm.searchExhibitor(filter, new DataSyncManager.DataSyncCallback<ExhibitorSearchResult>() {
                @Override
                public void onFinish(ExhibitorSearchResult result, com.misalia.messefrankfurt.model.Error error) {
                    if (result != null) {
                        filter.setResultsPosition(result.getResultsPosition());
                        filter.setResultsTotal(result.getResultsTotal());
                        if (getLifecycleActivity() != null) {
                            getLifecycleActivity().runOnUiThread(() -> {
                                mSearchCall = null;
                                hideLoadingProgress();
                                setSearchResult(result, filter);
                            });

                        }
                    } else if (error != null && getLifecycleActivity() != null) {
                        getLifecycleActivity().runOnUiThread(() -> {
                            mSearchCall = null;
                            showNotification(error.getMessage());
                            hideLoadingProgress();
                        });
                    }
                }

            });
            // When no request object comes back, nothing is pending, so the progress started above
            // is hidden at once.
            if (mSearchCall == null) {
                hideLoadingProgress();
            }
        }
    }

    /**
     * Result ids are turned into exhibitors through the data model, and only the first
     * top-exhibitor id is used. With no result or no data manager, an empty list is applied.
     */
    public void setSearchResult(ExhibitorSearchResult result, ExhibitorFilter filter) {
        DataModelManager dm = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        List<IListContent> items = new ArrayList<>();
        IListContent topExhibitor = null;
        if (result != null && dm != null) {
            List<String> exhibitorIds = result.getExhibitorIds();
            if (exhibitorIds != null && exhibitorIds.size() > 0) {
                items = dm.getExhibitorList(exhibitorIds, true);
            }
            List<String> topExhibitorIds = result.getTopExhibitorIds();
            if (topExhibitorIds != null && topExhibitorIds.size() > 0) {
                topExhibitor = dm.getExhibitorById(topExhibitorIds.get(0), false);
            }
        }

        boolean hasResults = topExhibitor != null || (items != null && items.size() > 0);

        ExhibitorListFragment fragment = this;
        // A combined-mode instance with results opens a new online-only instance and hands the
        // results to it, leaving its own list in place. Without results, this instance receives
        // the empty list and shows its placeholder.
        if (isSearchModeOffline() && hasResults) {
            fragment = ExhibitorListFragment.newInstance();
            fragment.setSearchMode(ExhibitorFilter.SEARCH_MODE_ONLINE);

            showFragment(fragment);
        }

        // The Loading row at the end is what lets the user fetch the next page by clicking it.
        if (result.hasMoreResults()) {
            items.add(new SpecialListContent("Loading"));
        }

        // A results position above 1 counts as a follow-up page and is appended. Positions 0 and 1
        // replace the whole list.
        if (result.getResultsPosition() > 1) {
            fragment.addExhibitors(items);
        } else {
            fragment.setExhibitors(items);
        }
        fragment.setOnlineSearchTopExhibitorId(topExhibitor != null ? topExhibitor.getId() : null);

        // Recording the query lets init on the next resume see it as unchanged, so the results are
        // kept instead of searched again.
        if (isSearchModeOnline()) {
            mFilterQuery = filter.getQuery();
            trackPage(this);
        }
    }

    public boolean isSearchModeOffline() {
        // With the default value, which has both bits set, this and isSearchModeOnline both return
        // true.
        return (mSearchMode & ExhibitorFilter.SEARCH_MODE_OFFLINE) > 0;
    }

    @Override
    public int getFragmentType() {
        // Offline-capable instances report TYPE_DASH; online-only result instances report
        // TYPE_SUB.
        return isSearchModeOffline() ? TYPE_DASH : TYPE_SUB;
    }

    private boolean isSearchModeOnline() {
        return (mSearchMode & ExhibitorFilter.SEARCH_MODE_ONLINE) > 0;
    }

    /**
     * Set on a new instance before it is shown, as setSearchResult does for online-only results.
     */
    private void setSearchMode(int searchMode) {
        this.mSearchMode = searchMode;
    }

    public int getSearchMode() {
        return mSearchMode;
    }

    public void setQuery(String query) {
        getFilter().setQuery(query);
    }

    @Override
    public String getQuery() {
        return getFilter() != null ? getFilter().getQuery() : null;
    }

    // -----------------------------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------------------------

    private void showLoadingCircle(boolean show) {
        if (loadingCircle != null) {
            Drawable progressDrawable = loadingCircle.getIndeterminateDrawable();

            if (progressDrawable != null) {
                // The highlight tint is applied again each time, on both show and hide.
                progressDrawable.setColorFilter(getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
            }

            loadingCircle.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        // The placeholder title is chosen even when hiding the circle. "No content" is used when
        // the data model is empty; "not found" otherwise.
        mPlaceholderTitle.setText(noContent ? getString(R.string.exhibitors_no_content)
                : getString(R.string.exhibitor_not_found));
    }

    @Override
    public void onListContentClick(IListContent content) {
        // A click on the Loading row fetches the next page, unless a request is already pending.
        if ("Loading".equals(content.getContentType())) {
            if (mSearchCall == null) {
                ((SpecialListContent) content).setItem(content);
                onOnlineSearch(getFilter());
            }
        } else if (content instanceof Product) {
            {
                Bundle args = new Bundle();
                if (mTopExhibitorId != null) {
                    args.putString("id", mTopExhibitorId);
                }
                showFragment(ExhibitorDetailsFragment.class, args);

            }

            {
                // The product screen gets the product id, the top exhibitor id and an origin tag.
                // The tag is TopOfCategory for a category-only filter, TopProduct in offline mode,
                // and TopOfSearch in online-only mode. Without a top exhibitor id no arguments are
                // set.
                Bundle args = new Bundle();
                if (mTopExhibitorId != null) {
                    args.putString("id", content.getId());

                    args.putString("exhibitorId", mTopExhibitorId);

                    if (getFilter().isOnlyCategory()) {
                        args.putString("TopProduct", "TopOfCategory");

                    } else {
                        args.putString("TopProduct", isSearchModeOffline() ? "TopProduct" : "TopOfSearch");

                    }
                }
                showFragment(ProductDetailsFragment.class, args);
            }
        } else if (content instanceof Exhibitor && mTopExhibitorId != null && mTopExhibitorId.equals(content.getId())) {
            Bundle args = new Bundle();
            if (mTopExhibitorId != null) {
                args.putString("id", mTopExhibitorId);
                if (getFilter().isOnlyCategory()) {
                    args.putString("TopCompany", "TopOfCategory");
                } else {
                    args.putString("TopCompany", isSearchModeOffline() ? "TopCompany" : "TopOfSearch");
                }
            }
            showFragment(ExhibitorDetailsFragment.class, args);
        } else {
            // All other rows go to the hosting activity if it listens for list clicks; otherwise
            // the click has no effect.
            if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
                ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(content);
            }
        }
    }

    /**
     * Link clicks from list rows are ignored by this list.
     */
    @Override
    public void onListContentClick(String title, String itemId, IListContent linkContent) {

    }

    /**
     * The listener comes from an overridable getter, so a subclass can supply its own sync
     * handler.
     */
    protected void initPullDown() {
        if (mRecyclerView != null) {
            mRecyclerView.setPullDownToSyncListener(getPullDownToSyncListener());
            mRecyclerView.setPullToRefreshViewPosition(1);
        }
    }

    /**
     * Called from onPause, so pull-down sync is active only while resumed.
     */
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
        startRecyclerViewSync(getString(R.string.searching_new_content));
        checkForUpdates();
    }

    protected void startRecyclerViewSync(String text) {
        if (mRecyclerView != null) {
            mRecyclerView.startSync(text);
        }
    }

    @Override
    protected void onCheckForUpdatesFinished(com.misalia.messefrankfurt.model.Error result) {
        finishRecyclerViewSync(getMessageForPullToRefresh(result));
    }

    protected void finishRecyclerViewSync(String message) {
        if (mRecyclerView != null) {
            mRecyclerView.syncHasFinished(message);
        }
    }

    protected void showSortDialog() {
        // The sort order is stored per search mode in the filter. A–Z is always offered. Location
        // and country appear in offline mode, and relevance appears in online-only mode. The
        // current choice is pre-selected.
        String sortBy = getFilter().getSortOrder(mSearchMode);
        List<SortItem> sortItems = new ArrayList<>();
        sortItems.add(new SortItem("name", getString(R.string.sort_az), "name".equals(sortBy)));
        if (isSearchModeOffline()) {
            sortItems.add(new SortItem("location", getString(R.string.sort_by_location), "location".equals(sortBy)));
            sortItems.add(new SortItem("country", getString(R.string.sort_country), "country".equals(sortBy)));
        } else {
            sortItems.add(new SortItem("relevance", getString(R.string.sort_relevance), "relevance".equals(sortBy)));
        }

        showSortDialog(sortItems);
    }

    @Override
    protected void onSortItemClick(SortItem sortItem) {
        super.onSortItemClick(sortItem);
        setSort(sortItem.getKey());
        trackPage(this);
    }

    /**
     * The new order is stored for this mode and persisted, the button label is updated, and the
     * list is reloaded to apply it.
     */
    protected void setSort(String sort) {
        getFilter().setSortOrder(sort, getSearchMode());
        getDataModelManager();
        storeFilter();
        updateSortButton();
        loadData();
    }

    protected void updateSortButton() {
        // A null or unrecognised sort key falls back to the A–Z label.
        String sortBy = getFilter().getSortOrder(getSearchMode());
        if ("country".equals(sortBy)) {
            updateSortButtonText(R.string.sort_country);
        } else if ("location".equals(sortBy)) {
            updateSortButtonText(R.string.sort_by_location);
        } else if ("relevance".equals(sortBy)) {
            updateSortButtonText(R.string.sort_relevance);
        } else {
            updateSortButtonText(R.string.sort_az);
        }
    }

    protected void updateSortButtonText(int id) {
        if (mSortButton != null) {
            mSortButton.setText(id);
        }
    }

    public ExhibitorFilter getFilter() {
        // Fetched lazily from the data manager and cached until init clears it. Without a manager,
        // a new filter is used instead.
        if (mFilter == null) {
            DataModelManager dm = getDataModelManager();
            mFilter = dm != null ? dm.getExhibitorFilter() : new ExhibitorFilter();
        }

        return mFilter;
    }

    protected void onFilterButtonPressed() {
        ExhibitorFilterFragment filterFilterFragment = ExhibitorFilterFragment.newInstance();
        // The filter screen receives this instance's mode, so it works on the same mode's
        // settings.
        filterFilterFragment.setSearchMode(mSearchMode);
        showFragment(filterFilterFragment);
    }

    /**
     * The chip row is rebuilt from the filter on every resume. Reset-all is hidden when no filter
     * is selected.
     */
    private void showFilterSettings() {
        List<FilterItem> filterItems = getFilter().getSelectedFilterItems(getDataModelManager());
        mFilterRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFilterRecyclerView.setHasFixedSize(false);
        mFilterAdapter = new FilterRecyclerAdapter(filterItems);
        mFilterAdapter.setOnDeleteFilterListener(filterItem -> deleteFilter(filterItem));
        mFilterRecyclerView.setAdapter(mFilterAdapter);
        mFilterResetAllView.setVisibility(filterItems.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void deleteFilter(FilterItem filterItem) {
        ExhibitorFilter filter = getFilter();
        // Null means clear everything. Otherwise only the chip's own criterion is cleared, and a
        // parallel-fair chip toggles just that fair.
        if (filterItem == null) {
            resetFilter();
        } else {
            if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_PRESS_RELEASE) {
                filter.setPressRelease(false, null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_NOVELTY) {
                filter.setNovelty(false, null, null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_CATEGORY) {
                filter.setCategoryId(null);
                filter.setCategoryDisplay(null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_LOCATION) {
                filter.setLocation(null);
                filter.setLocationDisplay(null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_ZONE) {
                filter.setZoneId(null);
                filter.setZoneDisplay(null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_COUNTRY) {
                filter.setCountryISO3(null);
                filter.setCountryDisplay(null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_SPECIAL) {
                filter.setSpecialDisplay(null);
                filter.setSpecialId(null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_PARALLEL_FAIR) {
                filter.toggleParallelFair(filterItem.getId(), filterItem.getName());
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_VISITED) {
                filter.setVisited(false, null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_NOTE) {
                filter.setNote(false, null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_PHOTO) {
                filter.setPhoto(false, null);
            } else if (filterItem.getFilterType() == FilterItem.FILTER_TYPE_APPOINTMENT) {
                filter.setAppointment(false, null);
            }

            mFilterAdapter.removeItem(filterItem);
            // Removing the last chip also clears the whole filter and hides reset-all.
            if (mFilterAdapter.getItemCount() == 0) {
                resetFilter();
            }
        }
        // Every deletion persists the filter, reloads the list, refreshes the sort label and
        // tracks the page.
        storeFilter();
        loadData();
        updateSortButton();
        trackPage(this);
    }

    protected void storeFilter() {
        DataModelManager dm = getDataModelManager();
        if (dm != null) {
            dm.storeExhibitorFilter();
        }
    }

    private void resetFilter() {
        getFilter().clearFilter();
        mFilterAdapter.clear();
        mFilterResetAllView.setVisibility(View.GONE);
    }

    protected void initPlaceholderLayout(int imageResId, int titleResId, int subtitleResId) {
        if (mPlaceholderLayout != null && mPlaceholderImage != null && mPlaceholderTitle != null && mPlaceholderSubtitle != null) {
            mPlaceholderImage.setImageResource(imageResId);
            mPlaceholderTitle.setText(titleResId);

            // A subtitle id of -1 hides the subtitle view instead of setting text.
            if (subtitleResId != -1) {
                mPlaceholderSubtitle.setVisibility(View.VISIBLE);
                mPlaceholderSubtitle.setText(subtitleResId);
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

    // -----------------------------------------------------------------------------------
    // Data load
    // -----------------------------------------------------------------------------------
    private class LoadExhibitor extends AsyncTask<Void, Void, List<Exhibitor>> {
        /**
         * Runs off the UI thread. If the fragment is no longer added, or no manager exists, it
         * returns the previous list unchanged. It records the query it used so init can detect
         * later changes. An online-only instance loads with a null query.
         */
        @Override
        protected List<Exhibitor> doInBackground(Void... voids) {
            DataModelManager dm = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
            if (dm != null && isAdded()) {
                noContent = dm.getExhibitors().isEmpty();
                mFilterQuery = isSearchModeOffline() ? getQuery() : null;
                list = dm.getExhibitorList(mFilterQuery, MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity()));
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<Exhibitor> exhibitors) {
            // Runs on the UI thread and does nothing once the fragment is detached. A null result
            // becomes an empty list, which leads setExhibitors to show the placeholder.
            if (isAdded()) {
                ExhibitorListFragment.this.exhibitors = exhibitors != null ? new ArrayList<>(exhibitors) : Collections.<IListContent>emptyList();
                setExhibitors(ExhibitorListFragment.this.exhibitors);
                showLoadingCircle(false);
            }
        }
    }

}

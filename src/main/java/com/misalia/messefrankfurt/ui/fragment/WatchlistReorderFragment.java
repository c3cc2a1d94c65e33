/*
 * Shows the user's favorites of one content type as a drag-to-reorder list and, when the toolbar
 * Done button is pressed, hands the new order to the favorite manager. The content type is stored
 * in the arguments by newInstance and read back in onCreate. onCreateView builds the list and the
 * empty-state placeholder, and onResume loads the watch-list items through the static loadData and
 * passes them to setData. setData rebuilds the adapter and the sticky header decoration on every
 * call. Drags reorder mItems in place through onItemMove, and onFinishReorder saves that same list
 * and pops back to WatchListTabsFragment.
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.helper.ItemTouchHelperCallback;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.AbstractBaseModel;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FavoriteStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderDecoration;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WatchlistReorderFragment extends AbstractBaseFragment implements
        ItemTouchHelperCallback.ItemTouchHelperAdapter, View.OnClickListener {

    /**
     * Arguments key under which newInstance stores the content type and onCreate reads it.
     */
    private final static String KEY_CONTENT_TYPE = "KEY_CONTENT_TYPE";
    private FavoriteStickyViewAdapter mAdapter;
    private FastScrollRecyclerView mRecyclerView;
    /**
     * The list shown by the adapter. onItemMove reorders it in place and onFinishReorder saves it,
     * so it is the single source of the new order.
     */
    private List<IListContent> mItems;
    private StickyHeaderDecoration mDecor;
    private ItemTouchHelper mTouchHelper;
    /**
     * Only "Event" and "Session" get their own texts; any other value, null included, falls
     * through to the exhibitor texts and titles.
     */
    private String mContentType;

    private View mPlaceholderLayout;
    private ImageView mPlaceholderImage;
    private TextView mPlaceHolderTitle;
    private TextView mPlaceholderSubTitle;

    public static WatchlistReorderFragment newInstance(String content_type) {
        WatchlistReorderFragment fragment = new WatchlistReorderFragment();
        Bundle args = new Bundle();
        args.putString(KEY_CONTENT_TYPE, content_type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The current field value (null) is the default, so a missing key leaves the type
            // unset and onResume then loads nothing.
            mContentType = args.getString(KEY_CONTENT_TYPE, mContentType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_watch_list, container, false);
        mRecyclerView = rootView.findViewById(R.id.watchList);
        mRecyclerView.setReorderModeEnabled(true);
        int accentColor = getPrimaryColor();
        mRecyclerView.setPopupBgColor(accentColor);
        mRecyclerView.setThumbColor(accentColor);

        mRecyclerView.setHasFixedSize(true);

        if (getContext() != null) {
            DividerDecoration divider = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(layoutManager);
            // The divider takes index 0 so that setData can insert the sticky header decoration at
            // index 1, after it in drawing order.
            mRecyclerView.addItemDecoration(divider, 0);
        }

        // This fragment is the callback's adapter, and both flag arguments allow only up and down
        // movement.
        ItemTouchHelperCallback touchHelperCallback = new ItemTouchHelperCallback(
                this, ItemTouchHelperCallback.MOVE_UP | ItemTouchHelperCallback.MOVE_DOWN,
                ItemTouchHelperCallback.MOVE_UP | ItemTouchHelperCallback.MOVE_DOWN);
        // The helper is only created here. setData attaches it once an adapter is set, so drags
        // can reach onItemMove.
        mTouchHelper = new ItemTouchHelper(touchHelperCallback);

        int accentColorDark = getHighlightColor();

        mPlaceholderLayout = rootView.findViewById(R.id.placeholderLayout);
        mPlaceholderImage = rootView.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(accentColorDark);

        mPlaceHolderTitle = rootView.findViewById(R.id.placeholderTitle);
        mPlaceHolderTitle.setTextColor(accentColorDark);

        mPlaceholderSubTitle = rootView.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(accentColorDark);

        if ("Event".equals(mContentType)) {
            mPlaceHolderTitle.setText(getString(R.string.favorites_events_no_content));
            mPlaceholderSubTitle.setText(getString(R.string.favorites_events_no_content_sub));
        } else if ("Session".equals(mContentType)) {
            mPlaceHolderTitle.setText(getString(R.string.favorites_no_sessions));
            mPlaceholderSubTitle.setText(getString(R.string.favorites_no_sessions_subtext));
        } else {
            mPlaceHolderTitle.setText(getString(R.string.favorites_exhibitors_no_content));
            mPlaceholderSubTitle.setText(getString(R.string.favorites_exhibitors_no_content_sub));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a content type there is nothing to load, so the Done button is not shown either.
        if (isAdded() && mContentType != null) {
            // The Done button routes to onClick. onFinishReorder and onBackPressed remove it by
            // passing 0 and null.
            showToolbarButton(R.string.done, this);
            List<IListContent> items = loadData(getLifecycleActivity(), mContentType);
            this.setData(items);
        }
    }

    /**
     * For "Event", favorited exhibitor events are appended after the event favorites, so one list
     * and one saved order covers both kinds.
     */
    public static List<IListContent> loadData(Activity activity, String content_type) {
        List<IListContent> items = new ArrayList<>();
        addWatchListItems(activity, items, content_type);

        if ("Event".equals(content_type)) {
            // add the favorized exhibitors event items
            addWatchListItems(activity, items, "ExhibitorEvent");
        }

        return items;
    }

    /**
     * Appends the non-deleted watch-list entries of one type to items. Each entry gets its model
     * looked up by the entry's own content type. Nothing is appended when a manager or the type is
     * missing.
     */
    private static void addWatchListItems(Activity activity, List<IListContent> items,
                                          String content_type) {
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(activity);
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(activity);

        if (favoriteManager == null || dataModelManager == null || content_type == null) {
            return;
        }

        WatchListItem.WatchList list = new WatchListItem.WatchList(
                favoriteManager.getWatchList(content_type));

        for (WatchListItem item : list) {
            if (item.isDeleted()) {
                continue;
            }

            String item_content_type = item.getContentType();
            AbstractBaseModel goalModel = null;
            // Entries of any other content type get no model and are handled like unresolved ones
            // below.
            if (item_content_type.equals("Exhibitor")) {
                goalModel = dataModelManager.getExhibitorBySyncKey(item.getId());
            } else if (item_content_type.equals("Event")) {
                goalModel = dataModelManager.getEvent(item.getId());
            } else if (item_content_type.equals("ExhibitorEvent")) {
                goalModel = dataModelManager.getExhibitorEventBySyncKey(item.getId());
            } else if (item_content_type.equals("Session")) {
                goalModel = dataModelManager.getSession(item.getId());
            }

            if (goalModel != null) {
                item.setItem(goalModel);
            } else {
                // An entry whose model was not found is still kept if it has a display title of
                // its own. Otherwise it would show as an empty row, so it is skipped.
                if (TextUtils.isEmpty(item.getDisplayTitle())) {
                    continue;
                }
            }

            items.add(item);
        }
    }

    public String getContentType() {
        return mContentType;
    }

    /**
     * A new adapter is built on each call, wrapping the same mItems object that onItemMove later
     * reorders. No click listener is passed, so rows only drag. The placeholder is shown exactly
     * when items is empty.
     */
    public void setData(List<IListContent> items) {
        mItems = items;
        MesseFrankfurtApp fairApp = getFairApp();
        if (mRecyclerView != null && fairApp != null) {
            mAdapter = new FavoriteStickyViewAdapter(
                    fairApp, mItems, null, R.layout.list_item_exhibitor, getHighlightColor());
            mAdapter.setShowProgram(true);
            mAdapter.setSectionsEnabled(false, false);

            // Removing the previous decoration keeps repeated resumes from stacking sticky header
            // decorations.
            if (mDecor != null) {
                mRecyclerView.removeItemDecoration(mDecor);
            }
            mDecor = new StickyHeaderDecoration(mAdapter);
            mRecyclerView.addItemDecoration(mDecor, 1);

            mRecyclerView.setAdapter(mAdapter);

            mTouchHelper.attachToRecyclerView(mRecyclerView);
            mAdapter.setReorderEnabled(true);

            // Drops headers cached for the previous adapter.
            mDecor.clearHeaderCache();
        }

        if (mPlaceholderLayout != null) {
            int visibility = items.size() > 0 ? View.GONE : View.VISIBLE;
            mPlaceholderLayout.setVisibility(visibility);
        }
    }

    /**
     * Swipe-dismiss is ignored: no item is removed in this screen.
     */
    @Override
    public void onItemDismiss(int position) {

    }

    /**
     * Adapter positions are mapped to list indices through item identity with indexOf, and the
     * moved item is then bubbled along with adjacent swaps. Example: mItems [A,B,C,D] with A moved
     * onto C (0 to 2): swap(0,1) gives [B,A,C,D], and swap(1,2) gives [B,C,A,D].
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        IListContent from = mAdapter.getItem(fromPosition);
        IListContent to = mAdapter.getItem(toPosition);
        int fromIndex = mItems.indexOf(from);
        int toIndex = mItems.indexOf(to);

        if (fromIndex < toIndex) {
            for (int i = fromIndex; i < toIndex; i++) {
                // indexOf gives -1 for an item not in mItems. The guards skip every swap whose
                // indices would fall outside the list.
                if (mItems.size() > (i + 1) && i >= 0) {
                    Collections.swap(mItems, i, i + 1);
                }
            }
        } else {
            // Backward move, for example D onto B (3 to 1): swap(3,2) gives [A,B,D,C], and
            // swap(2,1) gives [A,D,B,C]. The check i > 0 keeps i - 1 from going negative.
            for (int i = fromIndex; i > toIndex; i--) {
                if (mItems.size() > i && i > 0) {
                    Collections.swap(mItems, i, i - 1);
                }
            }
        }

        if (mAdapter != null) {
            // Lets the adapter animate the row. The method returns true on every call.
            mAdapter.notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    /**
     * For "Event", mItems also holds the exhibitor event entries, and all of them are passed under
     * the "Event" type.
     */
    public void onFinishReorder() {
        showToolbarButton(0, null);
        FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
        if (favoriteManager != null) {
            favoriteManager.reorderItems(mItems, mContentType);
        }

        popToFragment(WatchListTabsFragment.class);
    }

    @Override
    public void onClick(View view) {
        onFinishReorder();
    }

    @Override
    public String getTitle(MainActivity activity) {
        if ("Event".equals(mContentType)) {
            return activity.getString(R.string.sort_reorder_event);
        } else if ("Session".equals(mContentType)) {
            return activity.getString(R.string.sort_reorder_session);
        } else {
            return activity.getString(R.string.sort_reorder_exhibitor);
        }
    }

    /**
     * Leaving by back clears the Done button without saving the new order.
     */
    @Override
    public boolean onBackPressed() {
        showToolbarButton(0, null);
        return super.onBackPressed();
    }

    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }

}

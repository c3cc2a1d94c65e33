/*
 * Shows the beacons saved in the favorite manager's "Beacon" watch list as swipeable cards, with a
 * placeholder when there is nothing to show. onCreateView builds the item list from the watch list
 * and hands it to the card adapter. A left swipe calls onItemDismiss, which removes the entry from
 * the watch list and the card from the adapter, then slides up an undo banner. The banner's
 * animation listener keeps it visible for five seconds before sliding it down, and tapping it
 * reinserts the card and stores the entry again. Between onResume and onPause the fragment also
 * listens for watch-list changes and adds or removes cards to match.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.BeaconApp;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.helper.ItemTouchHelperCallback;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.adapter.BeaconCardListContentRecyclerViewAdapter;

import java.util.ArrayList;

public class NearPinnedFragment extends AbstractBaseFragment implements ItemTouchHelperCallback.ItemTouchHelperAdapter, Animation.AnimationListener, FavoriteManager.OnWatchListChangeListener {

    private RecyclerView mRecyclerView;
    private BeaconCardListContentRecyclerViewAdapter mAdapter;
    /**
     * Cards collected in onCreateView and given to the adapter; it stays null when BLE is not
     * ready, which onItemDismiss checks before indexing into it.
     */
    private ArrayList<BeaconListItemModel> mItems;
    private LinearLayout mDeleteNotificationLayout;
    private LinearLayout mPlaceHolderLayout;
    private TextView mPlaceHolderText;
    private TextView mPlaceholderSubText;
    private DatabaseManager databaseModel;

    private TextView mDeleteInfoText;
    private TextView mDeleteText;

    private Animation mSlideDown;
    private Animation mSlideUp;

    /**
     * Scheduled from onAnimationEnd after the banner slides up and unscheduled when slide-down
     * ends; one shared instance is needed so removeCallbacks can match what postDelayed queued.
     */
    private final Runnable mSlideDownRunnable = new Runnable() {
        @Override
        public void run() {
            mDeleteNotificationLayout.startAnimation(mSlideDown);
        }
    };

    public static NearPinnedFragment newInstance() {
        NearPinnedFragment fragment = new NearPinnedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the app reports no BLE support, the placeholder text changes and no adapter is created,
     * so showHidePlaceHolder at the end shows the placeholder. Otherwise the placeholder holds the
     * empty-list message and appears only if no watch-list id produced a card.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_near_pinned_list, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.beaconList);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        mPlaceHolderLayout = (LinearLayout) rootView.findViewById(R.id.placeholderLayout);
        mPlaceHolderLayout.setVisibility(View.GONE);

        mPlaceHolderText = (TextView) rootView.findViewById(R.id.placeholderTitle);
        mPlaceHolderText.setTextColor(getHighlightColor());

        mPlaceholderSubText = (TextView) rootView.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubText.setTextColor(getHighlightColor());

        MesseFrankfurtApp messeFrankfurtApp = getFairApp();

        if (messeFrankfurtApp != null) {
            if (!messeFrankfurtApp.deviceIsBleReady()) {
                mPlaceHolderText.setText(getString(R.string.near_ble_not_supported));
                mPlaceholderSubText.setVisibility(View.GONE);
            } else {
                mPlaceHolderText.setText(getString(R.string.near_pinned_placeholder));

                mItems = new ArrayList<>();

                FavoriteManager favoriteManager = messeFrankfurtApp.getFavoriteManager();
                if (favoriteManager != null) {
                    WatchListItem.WatchList watchList = favoriteManager.getWatchList("Beacon");
                    if (watchList != null) {
                        // Cards follow watch-list order; ids for which createBeaconListItem
                        // returns null are skipped, so the list can be shorter than the watch
                        // list.
                        for (WatchListItem watchListItem : watchList) {
                            addBeaconToList(watchListItem.getId());
                        }
                    }
                }

                IListContent.OnClickListener listener = getListContentOnClickListener();
                if (mItems != null && mRecyclerView != null) {
                    // The adapter is built for each new view and starts from the items
                    // collected above.
                    mAdapter = new BeaconCardListContentRecyclerViewAdapter(messeFrankfurtApp, mItems, listener, R.layout.fragment_near_card_layout, getHighlightColor());
                    mRecyclerView.setAdapter(mAdapter);
                }

            }
        }

        // add swipe left
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(this, ItemTouchHelperCallback.MOVE_LEFT, ItemTouchHelperCallback.MOVE_LEFT);
        // Attached even when no adapter exists; the callback reports swipes back to this fragment
        // through onItemDismiss.
        new ItemTouchHelper(callback).attachToRecyclerView(mRecyclerView);

        mDeleteNotificationLayout = (LinearLayout) rootView.findViewById(R.id.deleteNotification);
        mDeleteInfoText = (TextView) rootView.findViewById(R.id.infoText);
        mDeleteText = (TextView) rootView.findViewById(R.id.deleteText);

        if (messeFrankfurtApp != null) {
            mSlideDown = AnimationUtils.loadAnimation(messeFrankfurtApp, R.anim.slide_down);
            mSlideDown.setAnimationListener(this);
            mSlideUp = AnimationUtils.loadAnimation(messeFrankfurtApp, R.anim.slide_up);
            mSlideUp.setAnimationListener(this);

            // The banner starts hidden and only appears through the slide-up animation started in
            // showDeleteNotification.
            mDeleteNotificationLayout.setVisibility(View.GONE);
        }

        // Runs last so the placeholder state reflects whether the adapter was created and whether
        // it holds any cards.
        showHidePlaceHolder();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if (messeFrankfurtApp != null) {
            FavoriteManager favoriteManager = messeFrankfurtApp.getFavoriteManager();
            if (favoriteManager != null) {
                // Paired with the removal in onPause, so watch-list changes are applied only while
                // the fragment is resumed.
                favoriteManager.addOnWatchListChangeListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if (messeFrankfurtApp != null) {
            FavoriteManager favoriteManager = messeFrankfurtApp.getFavoriteManager();
            if (favoriteManager != null) {
                favoriteManager.removeOnWatchListChangeListener(this);
            }
        }
    }

    /**
     * When the menu becomes visible while the fragment is resumed, every card is rebound so it
     * redraws with current data.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (isResumed()) {
            if (visible) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Converts a watch-list id into a card through the database manager and appends it to mItems;
     * ids that yield no card are dropped silently.
     */
    private void addBeaconToList(String id) {
        Log.i("Add Beacon", "added Beacon: " + id);
        BeaconListItemModel beaconListItemModel = BeaconApp.createBeaconListItem(id, getDatabaseManager());
        if (beaconListItemModel != null) {
            mItems.add(beaconListItemModel);
        }
    }

    /**
     * Decides by the adapter's count rather than mItems, so it reflects adds, removals and undo
     * done through the adapter; with no adapter the placeholder is shown.
     */
    private void showHidePlaceHolder() {
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mPlaceHolderLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mPlaceHolderLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reordering is not supported; the move is reported as not handled.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    /**
     * Looks the swiped card up in mItems by its adapter position, e.g. swiping the third card
     * reads mItems.get(2), and removes its id from the Beacon watch list. Only when the manager
     * reports a removal is the card dropped, the undo banner shown and the placeholder updated;
     * otherwise notifyItemChanged redraws the card so it returns from its swiped-away state.
     */
    @Override
    public void onItemDismiss(int position) {
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if (messeFrankfurtApp != null) {
            if (mItems != null && mItems.size() > 0) {
                BeaconListItemModel beaconListItemModel = mItems.get(position);
                if (beaconListItemModel != null) {
                    String beaconId = beaconListItemModel.getId();
                    if (beaconId != null && !beaconId.isEmpty()) {
                        if (messeFrankfurtApp.getFavoriteManager().removeItem(beaconId, "Beacon", false)) {
                            if (mAdapter != null) {
                                mAdapter.removeItemAtPosition(position);
                                showDeleteNotification(beaconListItemModel, position);
                                showHidePlaceHolder();
                            }
                        } else if (mAdapter != null) {
                            mAdapter.notifyItemChanged(position);
                        }
                    }
                }
            }
        }
    }

    /**
     * Disables clicks as soon as the banner starts sliding down, so undo cannot be tapped while it
     * leaves.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        if (mDeleteNotificationLayout != null) {
            if (animation == mSlideDown) {
                mDeleteNotificationLayout.setClickable(false);
            }
        }
    }

    /**
     * When slide-up ends, the banner becomes clickable and schedules its own slide-down. When
     * slide-down ends, the banner is hidden and its pending scheduled slide-down callbacks are
     * dropped, so an older scheduled slide-down cannot fire again.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (mDeleteNotificationLayout != null) {
            if (animation == mSlideUp) {
                mDeleteNotificationLayout.setClickable(true);
                mDeleteNotificationLayout.setVisibility(View.VISIBLE);

                mDeleteNotificationLayout.postDelayed(mSlideDownRunnable, 5000);
            } else if (animation == mSlideDown) {
                mDeleteNotificationLayout.setVisibility(View.GONE);
                mDeleteNotificationLayout.removeCallbacks(mSlideDownRunnable);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Rebuilds a Beacon watch-list entry from the card's id and display texts and stores it at the
     * card's former index; nothing happens without an app instance.
     */
    private void saveBeaconAgain(String beaconId, String title, String subTitle, int position) {
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();
        if (messeFrankfurtApp != null) {
            messeFrankfurtApp.getFavoriteManager().storeItem(new WatchListItem(beaconId, null, title, subTitle, "Beacon"), position);
        }
    }

    /**
     * Runs on the UI thread because it starts an animation and changes a listener, and
     * onWatchListChanged also calls it. Each call replaces the banner's click listener, so only
     * the latest removed card can be restored; the tap puts it back at its old adapter position,
     * slides the banner down and writes the entry back to the watch list.
     */
    private void showDeleteNotification(final BeaconListItemModel item, final int position) {
        if (mDeleteNotificationLayout != null && getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDeleteNotificationLayout.startAnimation(mSlideUp);

                    mDeleteNotificationLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mAdapter != null) {
                                mAdapter.addItemAtPosition(item, position);
                                mDeleteNotificationLayout.startAnimation(mSlideDown);
                                saveBeaconAgain(item.getId(), item.getDisplayTitle(), item.getDisplaySubTitle(), position);
                                showHidePlaceHolder();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds a card for the changed id and applies it to the adapter only: an added id is appended
     * after the last card, e.g. with 3 cards it goes to position 3. A removal uses the index the
     * adapter returns; a negative result means the card was not shown, so no undo banner appears,
     * while the placeholder is refreshed either way. Ids that yield no card are ignored.
     */
    @Override
    public void onWatchListChanged(String itemId, boolean add) {
        if (mAdapter != null) {
            BeaconListItemModel beaconListItemModel = BeaconApp.createBeaconListItem(itemId, getDatabaseManager());
            if (add) {
                if (beaconListItemModel != null) {
                    mAdapter.addItemAtPosition(beaconListItemModel, mAdapter.getItemCount());
                    showHidePlaceHolder();
                }
            } else if (beaconListItemModel != null) {
                int position = mAdapter.removeItem(beaconListItemModel);
                if (position >= 0) {
                    showDeleteNotification(beaconListItemModel, position);
                }
                showHidePlaceHolder();
            }
        }
    }
}

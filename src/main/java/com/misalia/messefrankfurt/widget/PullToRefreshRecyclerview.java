/*
 * A RecyclerView that turns a downward drag at the top of the list into a pull-to-refresh row. The
 * touch listener measures how far the finger moves below the press point and, through showSync,
 * inserts or resizes a "Syncing" SpecialListContent in the ListContentStickyViewAdapter. Releasing
 * once the row reaches mMaxHeight calls the listener's startSync. The host then calls
 * startSync(String) to show the busy row, and syncHasFinished to show a result that is removed
 * five seconds later, or removeSync to drop the row at once. Adapter changes are posted to the
 * view's message queue, and the flags isSyncing, syncIsFinishing, pullToRefreshIsVisible and
 * isRemoved order these steps.
 */
package com.misalia.messefrankfurt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;

public class PullToRefreshRecyclerview extends RecyclerView implements View.OnTouchListener {

    /**
     * Adapter position at which a new sync row is inserted through setTopContent.
     */
    private int mPosition = 0;
    /**
     * Zero means no start point is recorded; the next ACTION_MOVE then takes its own y as the
     * start.
     */
    private float mStartYPosition;
    private SpecialListContent mSyncInfoItem;
    private ListContentStickyViewAdapter mAdapter;
    private int mCurrentHeight;
    private final Context mContext;
    private boolean isSyncing;
    private boolean syncIsFinishing;
    /**
     * Static, so it is shared by all instances. Each constructor overwrites it with
     * list_item_height in pixels, and 200 applies only until the first instance is built.
     */
    private static int mMaxHeight = 200;
    private OnPullDownToSyncListener mPullDownToSyncListener;
    private boolean pullToRefreshIsVisible;
    /**
     * Set by removeSync and cleared by showSync. While true, it stops the delayed removal
     * scheduled in syncHasFinished.
     */
    private boolean isRemoved = false;

    public PullToRefreshRecyclerview(final Context context) {
        super(context);
        mContext = context;
        // Change animations are set to zero duration, so the repeated notifyDataSetChanged calls
        // while the row resizes during a drag show no change animation.
        mMaxHeight = (int) mContext.getResources().getDimension(R.dimen.list_item_height);
        setOnTouchListener(this);
        final RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setChangeDuration(0);
        }
    }

    public PullToRefreshRecyclerview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMaxHeight = (int) mContext.getResources().getDimension(R.dimen.list_item_height);
        setOnTouchListener(this);
        final RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setChangeDuration(0);
        }
    }

    public PullToRefreshRecyclerview(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mMaxHeight = (int) mContext.getResources().getDimension(R.dimen.list_item_height);
        setOnTouchListener(this);
        final RecyclerView.ItemAnimator itemAnimator = getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setChangeDuration(0);
        }
    }

    public void setPullToRefreshViewPosition(final int position) {
        Log.i("TopContent", "setting position");
        mPosition = position;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (dy < 0) {
            mStartYPosition = 0;
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (mPullDownToSyncListener != null && !syncIsFinishing && !isSyncing) {
            LinearLayoutManager linearLayoutManager = null;
            int firstVisibleView = -1;
            if (getLayoutManager() instanceof LinearLayoutManager) {
                linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            }
            if (linearLayoutManager != null) {
                 firstVisibleView = linearLayoutManager.findFirstVisibleItemPosition();
            }
            boolean topOfListView;
            final View view = getChildAt(0);
            if (view != null) {
                // The list counts as at the top when the first child's decorated top (with its header space),
                // minus its top margin, is not above the top padding. An empty list also counts as at the top.
                int topOfFirstVisibleElement = getLayoutManager().getDecoratedTop(view) - ((view.getLayoutParams() instanceof RecyclerView.LayoutParams)
                        ?  ((RecyclerView.LayoutParams) view.getLayoutParams()).topMargin : 0);
                topOfListView = topOfFirstVisibleElement >= getPaddingTop();
            }else if(getChildCount() == 0){
                topOfListView = true;
            }else{
                topOfListView = false;
            }
            // firstVisibleView is -1 when the layout manager is not a LinearLayoutManager or no
            // item is visible, and that still passes the <= 0 check.
            if (firstVisibleView <= 0 && topOfListView && !isSyncing) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("Action", "Down");
                        mStartYPosition = event.getY();

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        Log.i("Action", "Move");
                        final float yPosition = event.getY();
                        if (mStartYPosition == 0) {
                            mStartYPosition = yPosition;
                        }
                        Log.i("Action", "Startposition: " + mStartYPosition);
                        Log.i("Action", "Y-Position: " + yPosition);
                        if (yPosition > mStartYPosition) {
                            Log.i("Action", "mCurrentHeight: " + mCurrentHeight);
                            // the pull-down indicator grows at half the finger distance
                            mCurrentHeight = (int) (mStartYPosition - yPosition) / -2;
                            // The row never grows past mMaxHeight, so reaching that height is what
                            // arms the sync on release.
                            if(mCurrentHeight > mMaxHeight){
                                mCurrentHeight = mMaxHeight;
                            }
                            if(mCurrentHeight > 0){
                                String pullDownString;
                                if(mContext != null){
                                    pullDownString = mContext.getString(R.string.watchlist_pull_down_command);
                                }else{
                                    pullDownString  = "Pull down to refresh";
                                }
                                showSync(pullDownString, mCurrentHeight, false);
                                return true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i("Action", "UP");
                        mStartYPosition = 0;
                        // Releasing at full height starts the sync through the listener and sets
                        // the height to -1. A shorter pull removes the row again through hideSync.
                        if (mCurrentHeight >= mMaxHeight) {
                            if (mPullDownToSyncListener != null) {
                                Log.i("Action", "Syncing");
                                mPullDownToSyncListener.startSync();
                                mCurrentHeight = -1;
                                return true;
                            }
                        }else{
                            hideSync();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        Log.i("Action", "Cancel");
                        mStartYPosition = 0;
                        mCurrentHeight = 0;
                        hideSync();
                        break;
                }
            }
            // After any handled event where no sync runs and no row is shown, hideSync clears any
            // leftover row that is not syncing.
            if (!isSyncing && !pullToRefreshIsVisible) {
                hideSync();
            }
        }
        return false;
    }


    /**
     * Runs on the view's queue. It looks up the adapter if it is still unknown, and acts only when
     * the adapter's sync item is a "Syncing" SpecialListContent. The row shows syncString as
     * finished, and syncIsFinishing blocks touches until a removal five seconds later resets all
     * flags. That removal is skipped if removeSync ran in between, but a showSync call in that
     * window clears isRemoved again.
     */
    public void syncHasFinished(final String syncString) {
        post(() -> {
            if (mAdapter == null) {
                if (getAdapter() != null) {
                    if (getAdapter() instanceof ListContentStickyViewAdapter) {
                        mAdapter = (ListContentStickyViewAdapter) getAdapter();
                    }
                }
            }
            if (mAdapter != null) {
                final IListContent syncItem = mAdapter.getSyncItem();
                if (syncItem instanceof SpecialListContent && syncItem.getContentType().equals("Syncing")) {
                    final SpecialListContent syncInfoItem = (SpecialListContent) syncItem;
                    syncInfoItem.setTitle(syncString);
                    syncInfoItem.setSyncFinished(true);
                    mAdapter.notifySyncItemChanged();
                    syncIsFinishing = true;
                    postDelayed(()->{
                        if(!isRemoved){
                            mAdapter.removeSyncItem();
                            isSyncing = false;
                            pullToRefreshIsVisible = false;
                            syncIsFinishing = false;
                        }
                    },5000);

                }
            }
        });
    }

    /**
     * Removes the row only while it is not in the syncing state, so a busy sync row survives the
     * end of a drag.
     */
    private void hideSync(){
        post(() -> {
            if (mAdapter == null) {
                if (getAdapter() != null) {
                    if (getAdapter() instanceof ListContentStickyViewAdapter) {
                        mAdapter = (ListContentStickyViewAdapter) getAdapter();
                    }
                }
            }
            if (mAdapter != null) {
                final IListContent syncItem = mAdapter.getSyncItem();
                if (syncItem instanceof SpecialListContent && syncItem.getContentType().equals("Syncing")) {
                    final SpecialListContent syncInfoItem = (SpecialListContent) syncItem;
                    if(!syncInfoItem.isSyncing()){
                        syncInfoItem.setSize(0);
                        mAdapter.removeSyncItem();
                        pullToRefreshIsVisible = false;
                    }
                }
            }
        });
    }

    /**
     * Unlike the other methods, this runs at once rather than posted. It does nothing if the
     * adapter has never been looked up.
     */
    public void removeSync(){
        if(mAdapter != null){
            mAdapter.removeSyncItem();
            isSyncing = false;
            pullToRefreshIsVisible = false;
            syncIsFinishing = false;
            isRemoved = true;
        }
    }

    /**
     * isSyncing is set before the posted update, so touch handling stops right away. The busy row
     * is 50 px shorter than mMaxHeight, e.g. 150 px when list_item_height is 200 px.
     */
    public void startSync(final String syncString) {
        isSyncing = true;
        showSync(syncString, mMaxHeight -50, true);
    }

    /**
     * The isSyncing parameter shadows the field. An existing row that is already syncing is left
     * untouched, so a drag cannot overwrite a busy row. A row newly created by a drag gets no size
     * here and keeps whatever size SpecialListContent starts with, until the next call resizes it.
     */
    private void showSync(final String syncString, final int currentHeight, final boolean isSyncing){
        isRemoved = false;
        post(() -> {
            if (getAdapter() != null) {
                if (getAdapter() instanceof ListContentStickyViewAdapter) {
                    mAdapter = (ListContentStickyViewAdapter) getAdapter();
                }
            }
            if (mAdapter != null) {
                final IListContent syncItem = mAdapter.getSyncItem();
                if (syncItem instanceof SpecialListContent && syncItem.getContentType().equals("Syncing")) {
                    Log.i("mCurrentHeight", "adjusting");
                    final SpecialListContent syncInfoItem = (SpecialListContent) syncItem;
                    if(syncInfoItem.isSyncing()){
                        return;
                    }
                    syncInfoItem.setIsSyncing(isSyncing);
                    syncInfoItem.setSize(currentHeight);
                    syncInfoItem.setTitle(syncString);
                } else {
                    Log.i("mCurrentHeight", "renewing");
                    mSyncInfoItem = new SpecialListContent(syncString, "Syncing");
                    mAdapter.setTopContent(mPosition, mSyncInfoItem);
                    if(isSyncing){
                        mSyncInfoItem.setIsSyncing(true);
                        mSyncInfoItem.setSize(currentHeight);
                    }
                    Log.i("TopContent", "is added");
                }
                pullToRefreshIsVisible = true;
                // Every update rebinds the whole list with notifyDataSetChanged rather than just
                // the sync row.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the value set by the most recently constructed instance, or 200 if none has been
     * built yet.
     */
    public static int getMaxHeight() {
        return mMaxHeight;
    }

    public SpecialListContent getSyncInfoItem() {
        return mSyncInfoItem;
    }

    public void setPullDownToSyncListener(final OnPullDownToSyncListener listener) {
        mPullDownToSyncListener = listener;
    }

    public void removePullDownToSyncListener(){
        mPullDownToSyncListener = null;
    }


    public interface OnPullDownToSyncListener {
        public void startSync();
    }

}

/*
 * Shows the state of the sync row: a progress spinner while syncing, or a result icon and message
 * once finished. The row height is set on every bind, from the item's size during a sync and from
 * PullToRefreshRecyclerview.getMaxHeight minus 50 when done. Only SpecialListContent items of type
 * TOP_SYNCING are bound; other items leave the view unchanged, and the superclass binding is not
 * called.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

public class SyncViewHolder extends ListItemViewHolder {

    public static int VIEW_TYPE_SYNC = 99;

    private final ProgressBar mSyncProgress;
    private final ImageView mSyncFinished;
    private final TextView mSyncMessage;
    private final Drawable mSyncSuccessIcon;

    private final MesseFrankfurtApp mApp;

    private final View mView;

    public SyncViewHolder(View itemView, int cardBgColor, MesseFrankfurtApp app) {
        super(itemView, cardBgColor);
        mView = itemView;
        mSyncProgress = (ProgressBar)mView.findViewById(R.id.sync_progress);
        if (null != mSyncProgress) {
            Drawable d = mSyncProgress.getIndeterminateDrawable();
            if (null!=d) {
                d.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
            }
        }
        mSyncFinished = (ImageView)mView.findViewById(R.id.sync_finished);
        // The layout's initial drawable is kept so the success icon can be restored after a
        // recycled holder has shown the warning icon.
        mSyncSuccessIcon = null != mSyncFinished ? mSyncFinished.getDrawable() : null;
        mSyncMessage = (TextView)mView.findViewById(R.id.sync_message);
        mApp = app;
    }

    @Override
    public void bindToItem(IListContent item, int position, IListContent.OnClickListener listener, boolean showIcon) {

        if (item instanceof SpecialListContent && item.getContentType().equals(SpecialListContent.TOP_SYNCING)) {
            String displayString = item.getDisplayTitle();
            SpecialListContent itemSpec = (SpecialListContent)item;

            // A finished sync without a message falls through to the in-progress branch.
            if (itemSpec.isSyncFinished() && displayString != null) {
                mSyncProgress.setVisibility(View.INVISIBLE);
                mSyncFinished.setVisibility(View.VISIBLE);

                boolean showError = false;
                // Any finished message other than the two success strings counts as an error; with
                // no app reference the success icon is shown.
                if (mApp != null
                        && !displayString.equals(mApp.getString(R.string.watchlist_sync_success))
                        && !displayString.equals(mApp.getString(R.string.content_up_to_date))) {
                    showError = true;
                }

                if (showError) {
                    mSyncFinished.setImageDrawable(mApp.getDrawable(R.drawable.ic_merkliste_warning));
                } else {
                    mSyncFinished.setImageDrawable(mSyncSuccessIcon);
                }

                // A fixed height tied to the pull-to-refresh maximum replaces whatever height the
                // row had while syncing.
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PullToRefreshRecyclerview.getMaxHeight() - 50));
            } else {
                int syncHeight =  itemSpec.getSize();
                if (itemSpec.isSyncing()) {
                    mSyncProgress.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so a row that is neither finished nor syncing
                    // shows only its message.
                    mSyncProgress.setVisibility(View.GONE);
                }
                mSyncFinished.setVisibility(View.GONE);

                // The size field acts as the row height, so a size of 0 collapses the row.
                mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, syncHeight));
            }

            mSyncMessage.setText(displayString);
        }
    }

}

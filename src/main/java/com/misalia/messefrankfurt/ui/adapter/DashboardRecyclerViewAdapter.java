/*
 * Lays out the dashboard tiles as a RecyclerView grid and also acts as a download listener that
 * drives a progress bar on the audio guide tile. Each tile's height is fixed when its view is
 * created, from the frame height, the column count and an orientation-dependent row cap. Binding
 * picks a built-in icon by the item's key, may replace it with a loaded icon, and records the
 * audio guide holder as the single ProgressUpdater. Download callbacks then show, update or hide
 * that holder's bar, and failures are reported through MainActivity.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;

import java.util.List;

public class DashboardRecyclerViewAdapter extends RecyclerView.Adapter<DashboardRecyclerViewAdapter.DashboardViewHolder> implements DataDownloadManager.DataDownloadListener {


    /**
     * Implemented by the view holder so download callbacks can drive one tile's progress bar
     * without touching its views directly.
     */
    public interface ProgressUpdater {
        void updateProgress(int progress);
        void showProgressBar();
        void hideProgressBar();
    }

    private final List<DashboardItem> mValues;
    private final DashboardFragment.OnDashboardItemClickListener mListener;
    private final Activity mContext;
    private final int mMinHeight;
    private final int mForeColor;
    private final int mPrimary;
    private View frame;
    /**
     * At most one holder, the last one bound to the audio guide key; it is cleared when that
     * holder is rebound to another item, so callbacks stop reaching it.
     */
    private ProgressUpdater mProgressUpdater;
    private DataDownloadManager mDownloadManager;
    private int orientation;

    public DashboardRecyclerViewAdapter(Activity context, List<DashboardItem> items,
                                        DashboardFragment.OnDashboardItemClickListener listener,
                                        int foreColor, int primaryColor)
    {
        mContext = context;
        mValues = items;
        mListener = listener;
        mMinHeight = context.getResources().getDimensionPixelSize(R.dimen.dashboard_item_min_height);
        mForeColor = foreColor;
        mPrimary = primaryColor;
    }

    /**
     * Should be called before views are created so tiles are sized against this view; otherwise
     * the first parent seen is stored here and kept for later views.
     */
    public void setFrameLayout(View frame) {
        this.frame = frame;
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_item, parent, false);

        // fall back to the parent when no frame has been set
        if (frame == null) {
            frame = parent;
        }

        // spread the rows over the frame height, but never below the minimum item height
        if (frame.getHeight() > 0) {
            // Skipped while the frame has no height yet, leaving the layout's own height.
            float itemCount = getItemCount();
            // Example in portrait with 10 items: 3 columns, 10 / 3 + 0.8 = 4.13 truncates to 4
            // rows, under the cap of 5. The + 0.8 rounds a partial last row up only when it is
            // more than 0.2 full, so 4 items in 2 columns give 2 rows.
            int minimum = Math.min(getMaxRowCount(), (int)(itemCount / getColumnCount() + 0.8f));
            int height = frame.getHeight() / minimum;

            // With a 2000 px frame and 4 rows each tile is 500 px, unless the minimum item height
            // is larger.
            view.getLayoutParams().height = Math.max(mMinHeight, height);
        }

        return new DashboardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DashboardViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // A recycled holder that was the progress target is released first and becomes the target
        // again below only if it is bound to the audio guide once more.
        if (mProgressUpdater == holder) {
            mProgressUpdater = null;
        }
        // Bars start hidden on every bind because holders are reused across keys.
        holder.hideProgressBar();

        holder.mIconView.setColorFilter(mForeColor);
        holder.mTextView.setTextColor(mForeColor);
        holder.mTextView.setText(mValues.get(position).getTitle());
        // Keys not listed here get the generic link icon.
        switch (mValues.get(position).getKey()) {
            case "exhibitor":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_exhibitor);
                break;
            case "near":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_nearby);
                break;
            case "events":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_events);
                break;
            case "ground_plan":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_map);
                break;
            case "downloads":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_downloads);
                break;
            case "news":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_news);
                break;
            case "trends":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_trends);
                break;
            case "job_offers":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_joboffer);
                break;
            case "scanner":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_scanner);
                break;
            case "audio_guide":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_audioguide);
                // The audio guide tile shows its bar straight away and becomes the only progress
                // target, replacing any earlier one.
                holder.mProgressBar.setVisibility(View.VISIBLE);
                mProgressUpdater = holder;
                break;
            case "watch_list":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_favourites);
                break;
            case "connect":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_connect);
                break;
            case "layar":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_layar);
                break;
            case "sessions":
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_conference_program);
                break;
            case "specials":
                holder.mIconView.setImageResource(R.drawable.ic_menu_trends);
                break;
            default:
                holder.mIconView.setImageResource(R.drawable.ic_dashboard_link);
        }

        holder.mBeta.setVisibility(View.GONE);

        // update icon view with additional icon
        String icon = holder.mItem.getIcon();
        // A non-empty icon on the item is loaded over the built-in one; if the app cannot be
        // obtained from the activity the built-in icon stays.
        if (!TextUtils.isEmpty(icon)) {
            MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(mContext);
            if (app != null) {
                app.loadLogoInto(icon, holder.mIconView);
            }
        }
 
        // Reads holder.mItem at click time, so the click reports whatever item the holder is bound
        // to then.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                mListener.onDashboardItemClick(holder.mItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Portrait uses 3 columns above 8 items and 2 otherwise, landscape uses 5, and the result
     * never exceeds the item count. Example: 4 items in landscape give 4 columns.
     */
    public int getColumnCount() {
        int columns = isPortrait() ? (getItemCount() > 8 ? 3 : 2) : 5;

        int itemCount = getItemCount();
        return Math.min(columns, itemCount);
    }

    /**
     * Caps the rows the frame height is divided by, so with many items each tile keeps at least a
     * fifth of the frame in portrait or a third in landscape.
     */
    public int getMaxRowCount() {
        return isPortrait() ? 5 : 3;
    }

    public boolean isPortrait() {
        // A null activity counts as landscape.
        return mContext != null && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void onProgress(String downloadInfo, int progress) {

    }

    @Override
    public void completeProgress(int progress) {
        // Below 100 the bar is shown and updated on the calling thread; at 100 or more hiding is
        // posted to the main looper, and the target is checked again there because a rebind may
        // have cleared it in between.
        if(mProgressUpdater!=null){
            if(progress < 100) {
                mProgressUpdater.showProgressBar();
                mProgressUpdater.updateProgress(progress);
            }
            else{
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(mProgressUpdater!=null)
                            mProgressUpdater.hideProgressBar();
                    }
                });
            }

        }
    }

    @Override
    public void onDownloadFailed(String error) {
        // Errors are shown only when the adapter was built with a MainActivity; otherwise they are
        // dropped.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showNotification(error);
        }
    }

    @Override
    public void onDownloadFinished(String displayName) {

    }

    public class DashboardViewHolder extends RecyclerView.ViewHolder implements ProgressUpdater {
        public final View mView;
        public final ImageView mIconView;
        public final TextView mTextView;
        public final TextView mBeta;
        public final ProgressBar mProgressBar;
        public DashboardItem mItem;

        public DashboardViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = (ImageView) view.findViewById(R.id.logo);
            mTextView = (TextView) view.findViewById(R.id.text);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mBeta = (TextView) view.findViewById(R.id.beta_badge);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText() + "'";
        }

        @Override
        public void updateProgress(int progress) {
            // Each bar method does nothing when the layout has no progress bar.
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }

        @Override
        public void showProgressBar() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void hideProgressBar() {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Shows beacon list items as cards in a RecyclerView, inflating the layout given at construction
 * and filling each card from a BeaconListItemModel. The caller's list is held and changed in place
 * by the add and remove methods, which send the matching RecyclerView notifications so positions
 * stay in step with the data. Binding reads pin state from the app's FavoriteManager and lets the
 * pin icon toggle it, builds attachment and location text from counts and hall/booth fields, and
 * loads an icon through the app's logo loader. The tint color passed in is both the pinned icon's
 * filter and the special-show card background.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.utils.HallMapper;

import java.util.List;

public class BeaconCardListContentRecyclerViewAdapter
        extends RecyclerView.Adapter<BeaconCardListContentRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list is the backing data, so changes on either side are shared;
     * getItemCount and binding use it without a null check, while removeItem tolerates null.
     */
    private final List<BeaconListItemModel> mValues;
    private final IListContent.OnClickListener mListener;
    private final FavoriteManager mFavoriteManager;
    private final MesseFrankfurtApp mApplication;
    private final FairConfiguration mConfig;
    private final int mLayout;
    private final int mTintColor;
    /**
     * Built once with SRC_ATOP, so the pinned icon's visible pixels are painted in the tint color;
     * one instance is shared by every card.
     */
    private final ColorFilter mTintColorFilter;

    public BeaconCardListContentRecyclerViewAdapter(MesseFrankfurtApp application, List<BeaconListItemModel> values,
                                                    IListContent.OnClickListener listener, int layout, int color)
    {
        mApplication = application;
        mConfig = mApplication.getFairConfiguration();
        mValues = values;
        mListener = listener;
        mLayout = layout;
        // May be null, in which case binding skips the pin setup entirely.
        mFavoriteManager = application.getFavoriteManager();
        mTintColor = color;
        mTintColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Inserts at the top, shifting existing items down by one, and reports only position 0 as
     * inserted.
     */
    public void addItem(BeaconListItemModel newItem) {
        mValues.add(0, newItem);
        notifyItemInserted(0);
    }

    /**
     * Accepts any index from 0 to size (the list throws otherwise) and redraws the whole list
     * instead of reporting a single insertion.
     */
    public void addItemAtPosition(BeaconListItemModel newItem, int position) {
        mValues.add(position, newItem);
        notifyDataSetChanged();
    }

    /**
     * Matches by id rather than by reference and removes only the first match, returning its
     * former position, or -1 when nothing matches or the list is null. Example: ids [a, b, c] and
     * an item with id b remove index 1 and return 1.
     */
    public int removeItem(BeaconListItemModel removeItem) {
        if (mValues != null) {
            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i).getId().equals(removeItem.getId())) {
                    mValues.remove(i);
                    notifyItemRemoved(i);
                    return i;
                }
            }
        }

        return -1;
    }

    public void removeItemAtPosition(int position) {
        mValues.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String location;

        final BeaconListItemModel item = mValues.get(position);
        // A null entry leaves the holder untouched, so a recycled card keeps what its previous
        // item put there.
        if (item == null) {
            return;
        }

        String title = item.getDisplayTitle();
        holder.mTitleView.setText(title);

        String subTitle = item.getDisplaySubTitle();
        if (subTitle == null || subTitle.isEmpty()) {
            holder.mSubtitleView.setVisibility(View.GONE);
        } else {
            holder.mSubtitleView.setText(subTitle);
            holder.mSubtitleView.setVisibility(View.VISIBLE);
        }

        if (mFavoriteManager != null) {
            final String id = item.getId();

            // Read at bind time for the initial icon; the click handler asks the manager again on
            // each click, so a change made since binding is respected.
            boolean pinned = mFavoriteManager.isPinned(item);

            holder.mPinned.setSelected(pinned);
            holder.mPinned.setColorFilter(pinned ? mTintColorFilter : null);
            holder.mPinned.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFavoriteManager.isPinned(item)) {
                        // The icon only switches when the manager reports success, so a failed
                        // store or removal leaves the icon as it was.
                        if (mFavoriteManager.removeItem(id, "Beacon", true)) {
                            holder.mPinned.setSelected(false);
                            holder.mPinned.setColorFilter(null);
                        }
                    } else {
                        WatchListItem wli = new WatchListItem(item);
                        if (mFavoriteManager.storeItem(wli)) {
                            holder.mPinned.setSelected(true);
                            holder.mPinned.setColorFilter(mTintColorFilter);
                        }
                    }
                }
            });
        }

        // Example: 2 downloads and 3 videos give "2 <downloads>, 3 <video>s"; 0 downloads and 1
        // video give "1 <video>"; zero of both leaves the text empty and hides the view.
        int downloads = item.getDownloadCount();
        String attachments = "";
        if (downloads >= 1) {
            String downloadsText = mApplication.getString(downloads == 1 ? R.string.common_download : R.string.common_downloads);
            attachments += downloads + " " + downloadsText;
        }
        int videos = item.getVideoCount();
        if (videos >= 1) {
            String videosText = mApplication.getString(R.string.common_video);
            if (downloads >= 1) {
                attachments += ", ";
            }
            attachments += videos + " " + videosText;
        }
        // The plural suffix goes on the end of the combined text, which ends with the video label
        // whenever videos > 1.
        if (videos > 1) {
            attachments += "s";
        }

        if (!attachments.isEmpty()) {
            holder.mAttachmentsView.setText(attachments);
            holder.mAttachmentsView.setVisibility(View.VISIBLE);
        } else {
            holder.mAttachmentsView.setVisibility(View.GONE);
        }

        String iconUrl = getIconUrl(item);
        // Clearing first keeps a recycled card from showing the previous item's icon while the new
        // one loads or when there is none.
        holder.mIconImage.setImageBitmap(null);

        if (!TextUtils.isEmpty(iconUrl)) {
            mApplication.loadLogoInto(iconUrl, holder.mIconImage);
            holder.mIconImage.setVisibility(View.VISIBLE);
        } else {
            holder.mIconImage.setVisibility(View.GONE);
        }

        String name = item.getName();
        if (name != null) {
            holder.mItemName.setText(name);
            holder.mItemName.setVisibility(View.VISIBLE);
        } else {
            holder.mItemName.setVisibility(View.GONE);
        }

        // Both branches set the background and both text colors, because a recycled card may still
        // carry special-show styling from an earlier item.
        if (item.isSpecialShow()) {
            holder.mItemLayout.setBackgroundColor(mTintColor);
            holder.mItemName.setTextColor(getColor(R.color.white));
            holder.mLocation.setTextColor(getColor(R.color.white));
        } else {
            holder.mItemLayout.setBackground(null);
            holder.mItemName.setTextColor(getColor(R.color.light_black));
            holder.mLocation.setTextColor(getColor(R.color.document_list_gray));
        }

        String hall = item.getHall();
        String booth = item.getBooth();

        // Example: hall and booth both set give the mapped hall name, a comma, then the booth
        // label and booth value; only a booth gives just the booth part; neither hides the view.
        location = "";
        if (hall != null && !hall.isEmpty()) {
            location += HallMapper.getHallName(mApplication, hall);
        }
        if (booth != null && !booth.isEmpty()) {
            if (location.length() > 0) {
                location += ", ";
            }
            location += mApplication.getResources().getString(R.string.booth) + " " + booth;
        }
        if (location.length() > 0) {
            holder.mLocation.setText(location);
            holder.mLocation.setVisibility(View.VISIBLE);
        } else {
            holder.mLocation.setVisibility(View.GONE);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListContentClick(item);
                }
            }
        });
    }

    /**
     * Falls back to gray when there is no application or no resources object.
     */
    private int getColor(int id) {
        Resources resources = mApplication != null ? mApplication.getResources() : null;
        return resources != null ? resources.getColor(id) : Color.GRAY;
    }

    /**
     * When a fair configuration exists it turns the item's icon value into the URL to load;
     * otherwise the raw value is used as is.
     */
    private String getIconUrl(BeaconListItemModel item) {
        String iconUrl = item.getDisplayIconUrl();
        if (mConfig != null) {
            iconUrl = mConfig.buildLogoUrl(iconUrl);
        }

        return iconUrl;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up every child view once per inflated layout; all these ids must exist in the layout
     * given to the adapter, since binding uses the views without null checks.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;

        private final TextView mTitleView;
        private final TextView mSubtitleView;
        private final TextView mAttachmentsView;
        private final ImageView mIconImage;
        private final View mItemLayout;
        private final TextView mItemName;
        private final TextView mLocation;
        private final ImageView mPinned;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.title);
            mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
            mAttachmentsView = (TextView) view.findViewById(R.id.attachements);
            mIconImage = (ImageView) view.findViewById(R.id.icon);
            mItemLayout = view.findViewById(R.id.itemLayout);
            mItemName = (TextView) view.findViewById(R.id.itemName);
            mLocation = (TextView) view.findViewById(R.id.location);
            mPinned = (ImageView) view.findViewById(R.id.imagePinned);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}

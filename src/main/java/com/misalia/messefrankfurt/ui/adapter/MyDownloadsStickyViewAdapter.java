/*
 * Specialises the list adapter for downloads and videos and adds a selection mode with checkboxes.
 * Items whose content type is Video or Download and that wrap a non-null item get their own view
 * types and layouts, bound by the inner ViewHolder; everything else falls back to the base class
 * for its type and holder. Checked items are collected in one list shared by checkAll and the
 * checkbox listeners set during binding. showCheckBoxes switches every row between selection and
 * normal mode on the next rebind.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadsStickyViewAdapter extends ListContentStickyViewAdapter<IListContent> {

    /**
     * Returned from getItemViewType and matched in onCreateViewHolder to choose the video or
     * download layout.
     */
    private static final int VIEW_TYPE_VIDEO = 10;
    private static final int VIEW_TYPE_DOWNLOAD = 20;

    /**
     * Private copies of the base constructor arguments, read by the inner ViewHolder during
     * binding.
     */
    private final MesseFrankfurtApp mApplication;
    private final IListContent.OnClickListener mListener;
    private final FairConfiguration mConfig;
    private boolean mShowCheckboxes = false;
    /**
     * While true, every bound row is shown checked and added to the checked list.
     */
    private boolean mCheckAll = false;
    /**
     * Null until the first item is checked and again after resetCheckedItems; entries are compared
     * with equals.
     */
    private ArrayList<IListContent> mCheckedItems;

    public MyDownloadsStickyViewAdapter(MesseFrankfurtApp app, List<IListContent> items, IListContent.OnClickListener listener,
                                        int layoutResId, int colorPrimary) {
        super(app, items, listener, layoutResId, colorPrimary);

        // Cache references
        mApplication = app;
        mListener = listener;
        mConfig = app.getFairConfiguration();
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_VIDEO) {
            final View view = mInflater.inflate(R.layout.list_item_video, parent, false);
            // Both types use the inner ViewHolder; only the layout differs.
            return new ViewHolder(view, colorPrimary);
        }else if (viewType == VIEW_TYPE_DOWNLOAD) {
            final View view = mInflater.inflate(R.layout.list_item_download, parent, false);
            return new ViewHolder(view, colorPrimary);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(IListContent item) {
        // A Video or Download row without a wrapped item does not get these types.
        if (item != null && item.getItem() != null && "Video".equals(item.getContentType())) {
            return VIEW_TYPE_VIDEO;
        }else if (item != null && item.getItem() != null && "Download".equals(item.getContentType())) {
            return VIEW_TYPE_DOWNLOAD;
        }
        return super.getItemViewType(item);
    }

    @Override
    protected void onBindViewHolder(ListItemViewHolder holder, final int position, IListContent item) {
        if (item != null) {
          holder.bindToItem(item, getItemViewType(item), mListener, false);
        }
    }

    /**
     * Rebinds every row so each switches its click handling and checkbox visibility.
     */
    public void showCheckBoxes(boolean showCheckboxes) {
        mShowCheckboxes = showCheckboxes;
        notifyDataSetChanged();
    }

    /**
     * Acts as a toggle once active: any call while check-all is on clears the checked list and
     * switches it off, whatever the argument. Otherwise checkAll(true) adds the row at every
     * position below getItemCount, top rows included, and checkAll(false) only refreshes.
     */
    public void checkAll(boolean checkAll) {
        if(mCheckAll) {
            resetCheckedItems();
            mCheckAll = false;
        } else {
            mCheckAll = checkAll;
            // Rows that are never bound are checked too.
            for (int i = 0; checkAll && i < getItemCount(); i++) {
                addItemToCheckList(getItem(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the list without changing the check-all flag or refreshing the rows.
     */
    public void resetCheckedItems() {
        mCheckedItems = null;
    }

    private void addItemToCheckList(IListContent mInternalListContentItem) {
        if(mCheckedItems == null){
            mCheckedItems = new ArrayList<IListContent>();
        }
        // Duplicates are skipped, since checkAll and binding can both add the same item.
        if(!mCheckedItems.contains(mInternalListContentItem)) {
            mCheckedItems.add(mInternalListContentItem);
        }
    }

    private void removeItemFromCheckList(IListContent mInternalListContentItem) {
        if(mCheckedItems != null && mCheckedItems.size() > 0) {
            mCheckedItems.remove(mInternalListContentItem);
        }
    }

    /**
     * Returns the live list, or null when nothing has been checked since the last reset. In
     * check-all mode it holds every item.
     */
    public ArrayList<IListContent> getCheckedItems() {
        return mCheckedItems;
    }


    public class ViewHolder extends ListItemViewHolder {
        public final View mView;
        public final LinearLayout mItemLayout;
        public final TextView mTitleView;
        public final TextView mSubtitleView;
        public final ImageView mIconImage;
        public final ImageView mIconRight;
        public final LinearLayout mCheckBoxLayout;
        public final CheckBox mCheckBox;

        public ViewHolder(View view, int color) {
            super(view, color);
            mView = view;
            mItemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
            mIconImage = (ImageView) view.findViewById(R.id.icon);
            mIconRight = (ImageView) view.findViewById(R.id.icon_right);
            TintUtils.tintImage(mIconRight, color);
            mCheckBoxLayout = (LinearLayout) view.findViewById(R.id.checkboxLayout);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);

            // Without an application the checkbox keeps its default tint.
            if(mApplication != null) {
                // A ColorStateList uses the first matching entry and the empty set matches every
                // state, so the checked entry must come first to get the primary color, with light
                // gray for all other states.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{},
                };
                int[] colors = new int[]{
                        color,
                        mApplication.getResources().getColor(R.color.gray_light)
                };

                CompoundButtonCompat.setButtonTintList(mCheckBox, new ColorStateList(states, colors));
            }
        }

        /**
         * Returns a string representation of this holder that also includes
         * the title view's text content.
         *
         * @return a string representation of this holder
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mTitleView.getText() + "'";
        }

        @Override
        public void bindToItem(final IListContent item, final int viewType, final IListContent.OnClickListener listener, boolean isSelected) {
            if(mApplication != null) {
                boolean isDownload = item instanceof Download;
                // The section string is written into the item itself, so headers and the fast
                // scroller group downloads under one localized label and videos by their content
                // type.
                if (isDownload) {
                    // yes we have an download
                    item.setSection(mApplication.getString(R.string.common_downloads));
                } else if (item instanceof Video) {
                    item.setSection(item.getContentType());
                }

                mTitleView.setText(item.getDisplayTitle());

                if (item.getDisplaySubTitle() != null) {
                    mSubtitleView.setText(item.getDisplaySubTitle());
                    mSubtitleView.setVisibility(View.VISIBLE);
                } else {
                    // Do not show subtitle empty space when subtitle is null;
                    mSubtitleView.setVisibility(View.GONE);
                }

                // Render Icon
                String url = getIconUrl(item);
                if (!TextUtils.isEmpty(url)) {
                    mApplication.loadLogoInto(url, mIconImage);
                } else {
                    mIconImage.setImageDrawable(null);
                }

                // In normal mode a row click goes to the list listener. In checkbox mode this
                // handler is replaced below, so a click toggles the checkbox instead, which then
                // fires its change listener.
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onListContentClick(item);
                        }
                    }
                });

                if (mShowCheckboxes) {
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mCheckBox.toggle();
                        }
                    });

                    mCheckBoxLayout.setVisibility(View.VISIBLE);
                    mIconRight.setVisibility(View.GONE);

                    // Detach the listener of a previously bound item before changing the state
                    mCheckBox.setOnCheckedChangeListener(null);
                    // Check-all state is applied during binding. checkAll has already put the
                    // item in the checked list.
                    if (mCheckAll) {
                        mCheckBox.setChecked(true);
                        addItemToCheckList(item);
                    } else {
                        // Otherwise the state comes from the checked list, so a recycled holder
                        // shows the state of its new item rather than its previous one.
                        mCheckBox.setChecked(mCheckedItems != null && mCheckedItems.contains(item));
                    }
                    // Each change updates the checked list for the item captured at this binding;
                    // rebinding the holder installs a new listener for the new item.
                    mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            mCheckBox.setChecked(isChecked);
                            if (isChecked) {
                                addItemToCheckList(item);
                            } else {
                                removeItemFromCheckList(item);
                            }
                        }
                    });
                } else {
                    mCheckBoxLayout.setVisibility(View.GONE);
                    mIconRight.setVisibility(View.VISIBLE);

                    // Outside checkbox mode, the right icon is hidden for a download whose file
                    // already exists under its save name.
                    if (isDownload) {
                        String saveName = ((Download) item).getSaveName();

                        File file = mApplication.createFile(saveName);
                        if (file.exists()) {
                            mIconRight.setVisibility(View.GONE);
                        } else {
                            mIconRight.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        private String getIconUrl(IListContent item) {
            String url = item.getDisplayIconUrl();

            if (mConfig != null) {
                url = mConfig.buildLogoUrl(url);
            }

            return url;
        }
    }

}

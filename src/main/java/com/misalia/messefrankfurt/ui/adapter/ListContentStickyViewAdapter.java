/*
 * Feeds a RecyclerView from two lists laid end to end: an optional list of top rows followed by
 * the main values, so an adapter position first indexes the top list and then, minus its size, the
 * values list. getItem, getItemPosition and the notify calls in the mutators all use this same
 * offset. Each row's content type picks its view type, which chooses both the layout in
 * onCreateViewHolder and the binding path. Binding also loads icons, favorite flags from the
 * favorite manager and parallel-fair badges. The sticky-header and fast-scroller callbacks derive
 * header ids and labels from each row's section string.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.SyncViewHolder;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderAdapter;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.widget.fastscroller.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * T fixes the element type of the main values list only; top rows are held as plain IListContent,
 * so they can be of any content type.
 */
public class ListContentStickyViewAdapter<T extends IListContent> extends AbstractRecyclerViewAdapter<ListItemViewHolder>
        implements StickyHeaderAdapter<ListContentStickyViewAdapter.HeaderHolder>, FastScrollRecyclerView.SectionedAdapter {
    

    protected final MesseFrankfurtApp mApplication;
    /**
     * The caller's list is kept by reference; addItems, removeItem and removeLoadingItem change it
     * in place, so the caller sees those changes too.
     */
    private List<T> mValues;
    /**
     * Created on the first setTopContent call; null and empty both count as zero top rows in every
     * position calculation.
     */
    private List<IListContent> mTopContent;

    /** Item that is bound as selected */
    private T selectedItem = null;

    /**
     * Layout for every view type that onCreateViewHolder does not map to a dedicated layout, such
     * as plain content, featured exhibitor and featured product rows.
     */
    private final int mLayout;
    private final IListContent.OnClickListener mListener;
    private final FairConfiguration mConfig;
    private final FavoriteManager mFavMngr;
    /**
     * Both flags are set only through setSectionsEnabled, which does not refresh the list; they
     * take effect on the next header or scroller query.
     */
    private boolean mSectionsEnabled;
    private boolean mIsHallHeader;
    protected int colorPrimary;
    protected LayoutInflater mInflater;

    public ListContentStickyViewAdapter(MesseFrankfurtApp app, List<T> items, IListContent.OnClickListener listener,
                                        int layoutResId, int colorPrimary) {
        mInflater = LayoutInflater.from(app);
        mApplication = app;
        mConfig = app.getFairConfiguration();
        mFavMngr = app.getFavoriteManager();
        mValues = items;
        mListener = listener;
        mLayout = layoutResId;
        this.colorPrimary = colorPrimary;
    }

    /**
     * Behaviour depends on pos. Inside the list, a non-null Syncing item is inserted before the
     * row at pos, any other non-null item replaces that row, and null removes it. At or past the
     * end, a non-null item not already present is appended. Example: with two top rows,
     * setTopContent(1, syncItem) gives three rows with the sync row at 1, while setTopContent(5,
     * x) appends x at 2.
     */
    public void setTopContent(int pos, SpecialListContent item){
        if(mTopContent == null){
            mTopContent = new ArrayList<>();
        }
        if (mTopContent.size() > pos) {
            if(item != null) {
                if(item.getContentType().equals("Syncing")){
                    mTopContent.add(pos, item);
                    notifyItemInserted(pos);
                }else{
                    mTopContent.set(pos, item);
                    notifyItemChanged(pos);
                }
            }else {
                mTopContent.remove(pos);
                notifyItemRemoved(pos);
            }

        }  else if (item != null && !mTopContent.contains(item)){
            mTopContent.add(item);
            // The appended item lands at the old size, which can be lower than pos, so the insert
            // is reported at that position.
            notifyItemInserted(mTopContent.size() - 1);
        }
    }

    /**
     * Out-of-range positions and a missing top list are ignored without any notification.
     */
    public void removeTopContent(int pos){
        if (mTopContent != null && mTopContent.size() > pos) {
            mTopContent.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public void removeAllTopContent(){
        if (mTopContent != null && mTopContent.size() > 0) {
            mTopContent.clear();
        }
    }
    
    /**
     * Only the last value is checked, because the loading row sits at the end of the values list.
     * Its adapter position adds the top-row count: with 1 top row and 20 values, the removed row
     * is reported at 20.
     */
    public void removeLoadingItem(){
        if(mValues != null && mValues.size() > 0){
            int pos = mValues.size() - 1;
            if("Loading".equals(mValues.get(pos).getContentType())){
                mValues.remove(pos);
                notifyItemRemoved(pos + (mTopContent != null ? mTopContent.size() : 0));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        IListContent item = getItem(position);
        return getItemViewType(item);
    }

    /**
     * The order of checks decides the type, and any row that matches none, including null, is
     * plain content. Syncing is only recognised on SpecialListContent instances.
     */
    public int getItemViewType(IListContent item) {
        if (item != null) {
            if ("TopButtonSort".equals(item.getContentType())) {
                return ListItemViewHolder.VIEW_TYPE_SORT_BUTTON;
            } else if ("Loading".equals(item.getContentType())) {
                return ListItemViewHolder.VIEW_TYPE_LOADING;
            } else if ("TopExhibitor".equals(item.getContentType())) {
                return ListItemViewHolder.VIEW_TYPE_TOP_CONTENT;
            } else if ("TopGroundplan".equals(item.getContentType())) {
                return ListItemViewHolder.VIEW_TYPE_TOP_HALL;
            } else if (item instanceof SpecialListContent && item.getContentType().equals("Syncing")) {
                return SyncViewHolder.VIEW_TYPE_SYNC;
            } else if ("TopProduct".equals(item.getContentType())) {
                return ListItemViewHolder.VIEW_TYPE_TOP_PRODUCT;
            }
        }
        return ListItemViewHolder.VIEW_TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        int topCount = mTopContent != null ? mTopContent.size() : 0;
        int valuesCount = mValues != null ? mValues.size() : 0;

        // The combined count is passed through the base class's getMaxItemCount before being
        // returned.
        return getMaxItemCount(topCount + valuesCount);
    }


    /**
     * Translates an adapter position: indices below the top-row count read the top list, and the
     * rest are shifted down by that count. Example: with 2 top rows, position 1 is the second top
     * row and position 3 is values index 1. Negative or past-the-end positions return null.
     */
    public IListContent getItem(int index) {
        if (index >= 0) {
            if (mTopContent != null) {
                if (mTopContent.size() > index) {
                    return mTopContent.get(index);
                } else {
                    index -= mTopContent.size();
                }
            }
            if (mValues != null && mValues.size() > index) {
                return mValues.get(index);
            }
        }
        return null;
    }

    /**
     * Returns null both when the index is out of range and when the top row is not a
     * SpecialListContent.
     */
    private SpecialListContent getTopItem(int index) {
        if (mTopContent != null && mTopContent.size() > index && index >= 0) {
            IListContent item = mTopContent.get(index);
            if (item instanceof SpecialListContent) {
                return (SpecialListContent) item;
            }
        }
        return null;
    }

    public boolean hasTopItem() {
        return mTopContent != null && mTopContent.size() > 0;
    }

    public IListContent getSyncItem() {
        if(mTopContent != null && mTopContent.size() > 0){
            for (IListContent item : mTopContent){
                if (item.getContentType().equals("Syncing")) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The index within the top list equals the adapter position because top rows come first; -1
     * means no Syncing row exists.
     */
    public int getSyncItemPosition(){
        int pos = 0;
        if(mTopContent != null && mTopContent.size() > 0){
            for (IListContent item : mTopContent){
                if (item.getContentType().equals("Syncing")) {
                    return pos;
                }
                pos++;
            }
        }
        return -1;
    }

    /**
     * Notifies every Syncing row, not only the first.
     */
    public void notifySyncItemChanged(){
        int pos = 0;
        if(mTopContent != null && mTopContent.size() > 0){
            for (IListContent item : mTopContent){
                if (item.getContentType().equals("Syncing")) {
                    notifyItemChanged(pos);
                }
                pos++;
            }
        }
    }

    /**
     * Removes only the first Syncing row; the break ends the loop right after the removal, before
     * the iterator advances over the changed list.
     */
    public void removeSyncItem(){
        int pos = 0;
        if(mTopContent != null && mTopContent.size() > 0){
            for (IListContent item : mTopContent){
                if (item.getContentType().equals("Syncing")) {
                    mTopContent.remove(item);
                    notifyItemRemoved(pos);
                    break;
                }
                pos++;
            }
        }
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutRes = mLayout;

        // Create a new view.
        if (viewType == ListItemViewHolder.VIEW_TYPE_SORT_BUTTON) {
            layoutRes = R.layout.list_button_sort;
        } else if (viewType == ListItemViewHolder.VIEW_TYPE_LOADING) {
            layoutRes = R.layout.list_loading;
        } else if(viewType == ListItemViewHolder.VIEW_TYPE_TOP_HALL){
            layoutRes = R.layout.list_item_hall_top;
        } else if(viewType == SyncViewHolder.VIEW_TYPE_SYNC){
            // The sync row gets its own holder class, which also receives the application.
            View layoutView = mInflater.inflate(R.layout.list_item_sync, parent, false);
            return new SyncViewHolder(layoutView, colorPrimary, mApplication);
        }
        final View view = mInflater.inflate(layoutRes, parent, false);

        // colorPrimary is read at creation time, so setColorPrimary only affects holders created
        // after it.
        return new ListItemViewHolder(view, colorPrimary);

    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, final int position) {
        final IListContent item = getItem(position);
        onBindViewHolder(holder, position, item);
    }

    protected void onBindViewHolder(ListItemViewHolder holder, final int position, IListContent item) {
        // Positions beyond both lists, for which getItem returns null, are left unbound.
        if (item == null || mApplication == null) {
            return;
        }
        int viewType = getItemViewType(position);
        // A loading row renders nothing itself; when it wraps no item, binding it calls the
        // listener's click callback with that row.
        if(viewType == ListItemViewHolder.VIEW_TYPE_LOADING){
            if (mListener != null && item.getItem() == null) {
                mListener.onListContentClick(item);
            }
            return;
        }

        // Selection is matched by reference, so an equal but different instance is not bound as
        // selected.
        if(selectedItem == item){
            // Bind the selected item to the ViewHolder
            holder.bindToItem(item, viewType, mListener, true);
        }else if(item instanceof SpecialListContent && item.getContentType().equals("FAVORITE")){
            // Favorite rows use the overload that also takes the booth label and a context.
            holder.bindToItem(item, viewType, mListener, mApplication.getString(R.string.booth), mApplication.getApplicationContext());
        }else {
            // Bind the item to the ViewHolder
            holder.bindToItem(item, viewType, mListener, false);
        }

        // Render the icon image
        if (holder.mIconImage != null) {
            String url = getIconUrl(item);
            if (!TextUtils.isEmpty(url)) {
                mApplication.loadLogoInto(url, holder.mIconImage);
            } else {
                // Clear loaded image
                holder.mIconImage.setImageBitmap(null);
            }
        }

        // Render the favorite state and click action
        boolean isFav = false;
        if (mFavMngr != null) {
            // For a featured product the favorite state belongs to its parent item, so all flags
            // and the toggle refer to that owner.
            IListContent ownerItem = item;
            if(item.getContentType().equals("TopProduct") && item instanceof SpecialListContent){
                ownerItem = ((SpecialListContent) item).getParentItem();
            }
            isFav = mFavMngr.isPinned(ownerItem);
            final IListContent content = ownerItem;
            boolean isApp = mFavMngr.isAppointment(ownerItem);
            boolean isNote = mFavMngr.isNote(ownerItem);
            boolean isPhoto = mFavMngr.isPhoto(ownerItem);
            boolean isVisited = mFavMngr.isVisited(ownerItem);
            holder.setFavorite(isFav, isApp, isNote, isPhoto, isVisited,
                    (btn) -> {
                        // Only a change to pinned refreshes the row, which is located again at
                        // click time because rows may have moved since binding.
                        boolean pinned = mFavMngr.togglePinned(content);
                        if (pinned) {
                            notifyItemChanged(getItemPosition(item));
                        }
                    });
        }

        // Render the badge image
        if (holder.mBadgeIcon != null && mConfig != null && item.getItem() instanceof Exhibitor) {
            String fairId = ((Exhibitor) item.getItem()).getFairId();
            String iconUrl = mConfig.getParallelFairBadgeIcon(fairId);
            if (!TextUtils.isEmpty(iconUrl)) {
                holder.mBadgeIcon.setVisibility(View.VISIBLE);
                mApplication.loadLogoInto(iconUrl, holder.mBadgeIcon);
            } else {
                holder.mBadgeIcon.setVisibility(View.GONE);
            }

            // Render the favorite only if it is pinned, or it does not belong to a parallel fair
            if (holder.mFavoriteImage != null) {
                // Example: an unpinned exhibitor of a parallel fair hides the favorite icon, while
                // a pinned one keeps it visible.
                boolean visible = isFav || !mConfig.isParallelFair(fairId);
                holder.mFavoriteImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Inverse of getItem: searches the top rows first, then the values, adding the top-row count.
     * Returns -1 when the item is in neither list. Lookup uses equals, so the first equal entry
     * wins.
     */
    public int getItemPosition(IListContent item) {
        int pos = -1;
        if (mTopContent != null) {
            pos = mTopContent.indexOf(item);
            if (pos >= 0) {
                return pos;
            }
        }
        if (mValues != null) {
            pos = mValues.indexOf(item);
            if (pos >= 0) {
                if (mTopContent != null) {
                    pos += mTopContent.size();
                }
            }
        }
        return pos;
    }

    //----------------------------------------------------------------------------------------------
    // Sticky Header
    //----------------------------------------------------------------------------------------------

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = mInflater.inflate(R.layout.list_header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder viewholder, int position) {
        IListContent item = getItem(position);
        String text = (item != null) ?
                item.getSection() : null;
        // Hall mapping applies only when setSectionsEnabled was called with asHallNames true.
        if (text != null && mIsHallHeader && mApplication != null) {
            // Hall names must be mapped
            text = HallMapper.getHallName(mApplication, text);
        }
        viewholder.header.setText(text);
    }

    @Override
    public boolean hasHeaders() {
        return mSectionsEnabled;
    }

    /**
     * Rows sharing a section string get the same id from its hashCode, which groups them under one
     * sticky header. Types numbered below VIEW_TYPE_CONTENT, and rows with an empty or missing
     * section, return -1.
     */
    @Override
    public long getHeaderId(int position) {

        IListContent item = getItem(position);
        int viewType = getItemViewType(item);

        if (viewType < ListItemViewHolder.VIEW_TYPE_CONTENT) {
            return -1;
        }

        if (item != null) {
            String section = item.getSection();
            if (!TextUtils.isEmpty(section)) {
                return section.hashCode();
            }
        }

        return -1;
    }


    /**
     * Gets the download url of the icon image to display according
     * to specified list content item and the fair configuration.
     *
     * @param item   list content
     * @return Download url of icon image
     */
    private String getIconUrl(IListContent item) {
        String url = item.getDisplayIconUrl();

        // A null configuration leaves the raw display URL unchanged.
        if (mConfig != null) {
            url = mConfig.buildLogoUrl(url);
        }

        return url;
    }


    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    public void setList(List<T> items) {
        // The new list is kept by reference and replaces the old one; top rows stay as they are.
        mValues = items;
        notifyDataSetChanged();
    }

    public void setColorPrimary(int colorPrimary){
        this.colorPrimary = colorPrimary;
    }

    public void setSectionsEnabled(boolean enabled, boolean asHallNames) {
        mSectionsEnabled = enabled;
        mIsHallHeader = asHallNames;
    }

    //----------------------------------------------------------------------------------------------
    // FastScrollRecyclerView.SectionedAdapter
    //----------------------------------------------------------------------------------------------

    @Override
    public String getSectionName(int position) {
        String section = null;
        if (mSectionsEnabled) {
            IListContent item = getItem(position);
            section = (item != null) ?
                    item.getSection() : null;

            // Labels longer than 12 characters are cut to 10 plus an ellipsis, so "Hall 11.0 Level
            // 1" becomes "Hall 11.0 ...", while a 12-character label is shown whole. Disabled
            // sections or missing items yield an empty string.
            if (section != null && section.length() > 12) {
                section = section.substring(0, 10) + "...";
            }
        }
        return section != null ? section : "";
    }

    //----------------------------------------------------------------------------------------------
    // RecyclerView.Adapter
    //----------------------------------------------------------------------------------------------

    public void notifyItemRemoved(IListContent item) {
        // Must run before the item leaves its list, since a missing item gives -1 and nothing is
        // notified.
        int position = getItemPosition(item);
        if (position >= 0) {
            notifyItemRemoved(position);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Public Methods
    //----------------------------------------------------------------------------------------------

    public void setSelectedItem(T item){
        // No refresh is triggered; the new selection shows when rows are next bound.
        selectedItem = item;
    }

    public void addItems(List<T> items) {
        if(mValues != null){
            // New rows start after the old values, offset by the top rows: with 2 top rows and 10
            // values, adding 5 notifies positions 12 to 16. A null values list makes the call do
            // nothing.
            int itemCount = mValues.size();
            mValues.addAll(items);
            notifyItemRangeInserted(itemCount + (mTopContent != null ? mTopContent.size() : 0), items.size());
        }
    }

    /**
     * Removes the first value with a matching id and returns its index in the values list, or -1.
     * No change is notified, and the index excludes the top rows, so an adapter position needs the
     * top-row count added.
     */
    public int removeItem(String id){
        int pos = -1;
        for(int i = 0; i < mValues.size(); i++){
            T item = mValues.get(i);
            if(item.getId().equals(id)){
                mValues.remove(i);
                pos = i;
                break;
            }
        }
        return pos;
    }

    //----------------------------------------------------------------------------------------------
    // ViewHolder
    //----------------------------------------------------------------------------------------------

    static class HeaderHolder extends RecyclerView.ViewHolder {

        public TextView header;

        public HeaderHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.header);
        }
    }

}

/*
 * Binds a list of FilterItem rows to a RecyclerView and groups them under sticky headers.
 * onBindViewHolder first colors the title by whether the item is marked. It then picks the value
 * text and icon from the item's view type: category rows show a fallback text when no value is
 * set, parent rows show a disclosure icon, and select rows show a check or radio icon that is
 * tinted only when checked. Clicks go back through the listener given to the constructor.
 * getHeaderId and onBindHeaderViewHolder both key on the filter type, so rows of the same group
 * share one header.
 */
package com.misalia.messefrankfurt.ui.adapter;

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
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.FilterItem;
import com.misalia.messefrankfurt.ui.decoration.StickyHeaderAdapter;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link FilterItem} and makes a call to the
 * specified {@link FilterItem.OnClickListener}.
 */
public class FilterItemRecyclerViewAdapter extends
    RecyclerView.Adapter<FilterItemRecyclerViewAdapter.ViewHolder>
    implements StickyHeaderAdapter<ListContentStickyViewAdapter.HeaderHolder> {

    /**
     * Optional; when null, row clicks are ignored.
     */
    private final FilterItem.OnClickListener mListener;
    /**
     * Raw color used for marked titles and category values; mHighlightColorFilter holds the same
     * color as a filter for tinting icons.
     */
    private final int mHighlightColor;
    /**
     * Layout resource inflated for every row, so the caller decides the row design, but it must
     * contain title, value, icon and logo views.
     */
    private final int mLayout;
    private final ColorFilter mHighlightColorFilter;
    private final MesseFrankfurtApp mApplication;
    private final FairConfiguration mConfig;

    /**
     * Not final so setItems can replace it; it may be null, in which case getItemCount reports
     * zero rows.
     */
    private List<FilterItem> mValues;

    /**
     * highlightTintColor feeds both the text highlight and the icon color filter, which is built
     * once here rather than on every bind.
     */
    public FilterItemRecyclerViewAdapter(final MesseFrankfurtApp app, final List<FilterItem> items, final FilterItem.OnClickListener listener,
            final int layout, final int highlightTintColor) {

        mApplication = app;

        // Get configuration details
        mConfig = mApplication.getFairConfiguration();

        mValues = items;
        mListener = listener;
        mLayout = layout;
        mHighlightColor = highlightTintColor;
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so an icon keeps its
        // shape but takes the tint.
        mHighlightColorFilter = new PorterDuffColorFilter(highlightTintColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Swaps the list reference only; no change notification is sent here.
     */
    public void setItems(final List<FilterItem> items) {
        this.mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View view = LayoutInflater.from(parent.getContext())
                                        .inflate(mLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //  Disable recycling because image views change
        //  depending on the type
        holder.setIsRecyclable(false);

        // Get the {@link FilterItem} object from the list
        final FilterItem item = mValues.get(position);

        // Do nothing if we got null
        if (item == null) {
            // A null entry leaves the row as inflated, with no text and no click listener.
            return;
        }

        // Set title
        holder.mTitleView.setText(item.getDisplayName());

        // Short circuit
        if (mApplication == null) {
            // Without the application, nothing beyond the title is bound, and that includes the
            // click listener.
            return;
        }

        // Default title color
        final int defaultTitleColor = mApplication.getResources()
                                                  .getColor(R.color.light_black);
        final int titleColor = item.isMarked() ? mHighlightColor : defaultTitleColor;
        holder.mTitleView.setTextColor(titleColor);

        int viewType = item.getViewType();

        // Only category rows take the summary branch; every other view type shows a logo and a
        // selection icon.
        boolean showIcon = (viewType == FilterItem.VIEW_TYPE_CATEGORY);

        if (showIcon) {
            // When no value is chosen, parallel-fair categories fall back to the "none" string and
            // every other category falls back to "all".
            String noneValue = getString((item.getFilterType() == FilterItem.FILTER_TYPE_PARALLEL_FAIR) ? R.string.filter_none : R.string.filter_all);

            String value = TextUtils.isEmpty(item.getValue()) ? noneValue : item.getValue();
            holder.mValueView.setText(value);
            holder.mValueView.setTextColor(mHighlightColor);
            // Resource id 0 clears any icon left in the view.
            holder.mIconImage.setImageResource(0);

        } else {

            // Set the logo if available
            String logoUrl = item.getIcon();
            // The fair configuration turns the logo path into a full download URL before the image
            // loader fetches it.
            if (logoUrl != null) {
                holder.mLogoImage.setVisibility(View.VISIBLE);
                mApplication.getImageLoader()
                            .loadImage(mApplication, mConfig.buildDownloadUrl(logoUrl), holder.mLogoImage);
            } else {
                holder.mLogoImage.setVisibility(View.GONE);
            }

            // Starts as the highlight filter so parent rows stay tinted; select rows may replace
            // it below.
            ColorFilter cf = mHighlightColorFilter;
            holder.mValueView.setText(item.getValue());

            switch (viewType) {
                //  MULTI_SELECT
                case FilterItem.VIEW_TYPE_PARENT:
                    holder.mIconImage.setImageResource(R.drawable.ic_list_check_disclosure);
                    break;

                //  SINGLE_SELECT
                case FilterItem.VIEW_TYPE_SELECT:
                    //  Use check icon for some filters and round icon for others
                    switch (item.getFilterType()) {
                        // These filter types show a check mark; any other select filter shows a
                        // radio icon.
                        case FilterItem.FILTER_TYPE_NOVELTY:
                        case FilterItem.FILTER_TYPE_PRESS_RELEASE:
                        case FilterItem.FILTER_TYPE_PROGRAM:
                        case FilterItem.FILTER_TYPE_DAY:
                        case FilterItem.FILTER_TYPE_SESSION_TYPE:
                        case FilterItem.FILTER_TYPE_SESSION_LOCATION:
                        case FilterItem.FILTER_TYPE_CONTACT_COUNTRY:
                        case FilterItem.FILTER_TYPE_PARALLEL_FAIR:
                        case FilterItem.FILTER_TYPE_VISITED:
                        case FilterItem.FILTER_TYPE_PHOTO:
                        case FilterItem.FILTER_TYPE_NOTE:
                        case FilterItem.FILTER_TYPE_APPOINTMENT:
                            holder.mIconImage.setImageResource(R.drawable.ic_list_check);
                            break;
                        default:
                            holder.mIconImage.setImageResource(R.drawable.ic_list_radio);
                            break;
                    }
                    boolean isChecked = item.isChecked();
                    holder.mIconImage.setActivated(isChecked);
                    // Unchecked icons get no filter, so they keep their own color; checked icons
                    // take the highlight tint.
                    cf = isChecked ? mHighlightColorFilter : null;
                    break;

                default:
                    holder.mIconImage.setImageResource(0);
            }

            holder.mIconImage.setColorFilter(cf);
        }

        // The lambda captures this item, so a click reports the item that was bound, not a
        // position looked up later.
        holder.mView.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the listener that an item has been selected.
                mListener.onFilterItemClick(item);
            }
        });
    }

    /**
     * Returns null when there is no application; the category branch is reached only after that
     * null check, so it always gets a real string.
     */
    private String getString(final int resId) {
        return mApplication != null ? mApplication.getString(resId) : null;
    }

    @Override
    public int getItemCount() {
        return mValues != null ? mValues.size() : 0;
    }

    /**
     * Uses FilterItem equality and returns -1 when the item is not in the list.
     */
    public int getItemPosition(final FilterItem item) {
        return mValues.indexOf(item);
    }

    public FilterItem getItem(final int pos) {
        // Bounds-checked lookup: a negative or out-of-range position, or a null list, yields null,
        // which both header methods rely on.
        return pos >= 0 && mValues != null && mValues.size() > pos ? mValues.get(pos) : null;
    }

    @Override
    public long getHeaderId(final int position) {
        // Rows with equal ids share one sticky header. Day and program are tested before the range
        // check, so they keep their own ids even if their constants are at or above
        // FILTER_TYPE_VISITED. Other types and positions without an item get -1.
        final FilterItem item = getItem(position);
        if (item != null) {
            if (item.getFilterType() == FilterItem.FILTER_TYPE_DAY) {
                return 8L;
            }
            if (item.getFilterType() == FilterItem.FILTER_TYPE_PROGRAM) {
                return 7L;
            }
            if (item.getFilterType() >= FilterItem.FILTER_TYPE_VISITED) {
                return 16L;
            }
        }
        return -1;
    }

    @Override
    public ListContentStickyViewAdapter.HeaderHolder onCreateHeaderViewHolder(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        return new ListContentStickyViewAdapter.HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(final ListContentStickyViewAdapter.HeaderHolder viewholder, final int position) {
        // Header text is set only for types 8, 7 and 16 or above. For any other type the holder
        // keeps whatever text it already had.
        final FilterItem item = getItem(position);
        // Starting at -1 means an out-of-range position matches none of the branches below.
        int filterType = -1;
        String header = null;
        if (item != null) {
            filterType = item.getFilterType();
        }
        if (mApplication != null) {
            if (filterType == FilterItem.FILTER_TYPE_DAY) {
                header = mApplication.getString(R.string.event_filter_days);
            } else if (filterType == FilterItem.FILTER_TYPE_PROGRAM) {
                header = mApplication.getString(R.string.event_filter_programs);
            } else if (filterType >= FilterItem.FILTER_TYPE_VISITED) {
                header = mApplication.getString(R.string.filter_selection);
            }
        }
        if (!TextUtils.isEmpty(header)) {
            viewholder.header.setText(header);
        }
    }

    @Override
    public boolean hasHeaders() {
        return true;
    }

    /**
     * Looks up the four child views once per inflated row so that binding does not search the view
     * tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        //
        //  The view
        //
        public final View mView;

        //
        //  The items
        //
        final TextView mTitleView;
        final TextView mValueView;
        final ImageView mIconImage;
        final ImageView mLogoImage;


        public ViewHolder(final View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.title);
            mValueView = (TextView) view.findViewById(R.id.value);
            mIconImage = (ImageView) view.findViewById(R.id.icon);
            mLogoImage = (ImageView) view.findViewById(R.id.logo);
        }

        @Override
        public String toString() {
            // Appends the title text to the default description for debugging output.
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }
}

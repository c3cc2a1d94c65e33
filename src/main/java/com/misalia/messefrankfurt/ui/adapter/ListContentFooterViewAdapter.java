/*
 * Builds the sticky footer through the header hooks of its parent adapter. The constructor hands
 * the list, listener and row layout to the parent, then sets id, type, tint color and icon
 * listener through one chained call. Items are grouped by view type, and each group's holder is
 * inflated from the sticky footer layout, with its button background tinted when a tint color was
 * given.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;

import java.util.List;

// A list adapter that shows a sticky footer, extending the ListContentRecyclerViewAdapter
public class ListContentFooterViewAdapter extends ListContentRecyclerViewAdapter {
    public ListContentFooterViewAdapter(final MesseFrankfurtApp app,
                                        final List<IListContent> items,
                                        final IListContent.OnClickListener listener,
                                        final int layout,
                                        final String id,
                                        final String type,
                                        final int tintColor,
                                        final OnIconClickListener onIconClickListener) {
        super(app, items, listener, layout);

        // The chain needs each setter to return an object that offers the next one; the tint is
        // set here, before any holder exists, because the footer holder reads it in its
        // constructor.
        id(id)
                .type(type)
                .tintColor(tintColor)
                .onIconClickListener(onIconClickListener);

    }

    // Uses the item view type as the footer id, so each kind of item gets its own footer
    public long getHeaderId(int position) {
        return getItemViewType(position);
    }


    // Footer Holder
    public class StickyFooterViewHolder extends RecyclerView.ViewHolder {
        // The view
        public final View mView;

        // The Footer items
        public final ImageView mImageView;
        public final LinearLayout mButtonLayout;
        public final TextView mFooterText;

        public StickyFooterViewHolder(final View view) {
            super(view);

            mView = view;
            mButtonLayout = (LinearLayout) view.findViewById(R.id.button_download);
            mImageView = (ImageView) view.findViewById(R.id.downloadIcon);

            // A tint of 0 keeps the layout's own background, and a layout without the button view
            // is skipped instead of failing.
            if (getTintColor() != 0 && mButtonLayout != null) {
                mButtonLayout.setBackgroundColor(getTintColor());
            }

            mFooterText = (TextView) view.findViewById(R.id.downloadText);
        }

        public void setButtonText(final String text) {
            this.mFooterText.setText(text);
        }

        /**
         * View.setAlpha takes a float from 0 to 1, so the int is widened: 0 hides the button and 1
         * shows it fully.
         */
        public void setButtonAlpha(final int alpha) {
            this.mButtonLayout.setAlpha(alpha);
        }
    }

    // Create the Footer Holder
    public StickyFooterViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
        // Inflates with the adapter's context; attachToRoot is false, so the caller decides where
        // the footer view is attached.
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View footer = inflater.inflate(R.layout.list_item_sticky_footer, parent, false);

        return new StickyFooterViewHolder(footer);
    }
}

/*
 * Shows a mixed favorites list on top of the shared sticky adapter, choosing event and session
 * rows from the item's content type string and leaving every other type to the base class. Row
 * types are decided on the favorite itself, while binding may use the item it wraps, so the inner
 * item has to suit the row chosen for the wrapper. A reorder flag can swap each row's favorite
 * icon for a drag handle.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.EventViewHolder;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SessionViewHolder;

import java.util.List;

public class FavoriteStickyViewAdapter extends ListContentStickyViewAdapter<IListContent> {

    private final MesseFrankfurtApp mApp;
    /**
     * Read on every bind, so rows already on screen change only when they are rebound.
     */
    private boolean reorderEnabled;
    private boolean mShowDay;
    private boolean mShowProgram;

    public FavoriteStickyViewAdapter(MesseFrankfurtApp application, List<IListContent> values,
                                     IListContent.OnClickListener listener,
                                     int colorPrimary, int colorSecondary) {
        super(application, values, listener, colorPrimary, colorSecondary);
        mApp = application;
    }

    public void setShowDay(boolean showDay) {
        mShowDay = showDay;
    }

    public void setShowProgram(boolean showProgram) {
        mShowProgram = showProgram;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EventViewHolder.VIEW_TYPE_EVENT:
                final View view = mInflater.inflate(R.layout.list_item_event, parent, false);
                return new EventViewHolder(view, colorPrimary, mShowDay, mShowProgram);
            case SessionViewHolder.VIEW_TYPE_SESSION:
                final View sessionView = mInflater.inflate(R.layout.list_item_session, parent, false);
                // Session rows always get true as the last flag, whatever mShowProgram holds.
                return new SessionViewHolder(sessionView, colorPrimary, mShowDay, true);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public int getItemViewType(IListContent item) {
        // Null items and unknown content types fall through to the base class's choice.
        if (item != null && "Event".equals(item.getContentType())) {
            return EventViewHolder.VIEW_TYPE_EVENT;
        } else if (item != null && "Session".equals(item.getContentType())) {
            return SessionViewHolder.VIEW_TYPE_SESSION;
        } else {
            return super.getItemViewType(item);
        }
    }

    @Override
    protected void onBindViewHolder(ListItemViewHolder holder, int position, IListContent item) {
        // favorites wrapping an exhibitor, event or session are bound with the wrapped item
        if (item != null && item.getItem() != null) {
            // Other content types, or a favorite with no inner item, are bound as the favorite
            // itself.
            String contentType = item.getContentType();
            if ("Exhibitor".equals(contentType) || "Event".equals(contentType) || "Session".equals(contentType)) {
                item = item.getItem();
            }
        }

        super.onBindViewHolder(holder, position, item);
        if (reorderEnabled) {
            // Applied after the base bind so it overrides whatever favorite icon that bind set.
            holder.setFavoriteImageResource(R.drawable.ic_list_row_reorder, colorPrimary, null);
        }
    }

    public void setReorderEnabled(boolean enabled) {
        reorderEnabled = enabled;
    }
}

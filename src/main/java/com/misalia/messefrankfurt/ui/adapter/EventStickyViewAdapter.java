/*
 * Adds an event row type to the shared sticky list adapter: IEvent items get their own view type
 * and the event layout, while all other items go to the base class. The day and program flags are
 * handed over only when an event holder is created, so they must be set before the list creates
 * its views; changing them later leaves existing holders as they are.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.EventViewHolder;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;

import java.util.List;

public class EventStickyViewAdapter extends ListContentStickyViewAdapter<IEvent> {

    private boolean showDay;
    private boolean showProgram;

    public EventStickyViewAdapter(MesseFrankfurtApp application, List<? extends IEvent> values,
                                  IListContent.OnClickListener listener,
                                  int colorPrimary, int colorSecondary)
    {
        // The wildcard list is cast unchecked so the base class can take it as a List<IEvent>.
        super(application, (List<IEvent>) values, listener, colorPrimary, colorSecondary);
    }

    @Override
    public int getItemViewType(IListContent item) {
        if (item instanceof IEvent) {
            return EventViewHolder.VIEW_TYPE_EVENT;
        } else {
            return super.getItemViewType(item);
        }
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == EventViewHolder.VIEW_TYPE_EVENT) {
            final View view = mInflater.inflate(R.layout.list_item_event, parent, false);
            return new EventViewHolder(view, colorPrimary, showDay, showProgram);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public void setShowProgram(boolean showProgram) {
        this.showProgram = showProgram;
    }

    public void setShowDay(boolean showDay) {
        this.showDay = showDay;
    }
}

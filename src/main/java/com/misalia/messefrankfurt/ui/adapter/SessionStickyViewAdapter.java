/*
 * Extends the shared sticky-list adapter so Session entries, including subclasses, map to a
 * session view type and a SessionViewHolder. The header layout id and primary colour are passed to
 * the base class, and anything that is not a Session falls back to it.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionViewHolder;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a Session.
 */
public class SessionStickyViewAdapter<T extends Session> extends ListContentStickyViewAdapter {

    /**
     * Both flags are passed into each SessionViewHolder when it is created, so setShowLocation and
     * setShowDay affect only holders created afterwards.
     */
    private boolean showLocation;
    private boolean showDay;

    public SessionStickyViewAdapter(MesseFrankfurtApp app, List<T> sessions,
                                    IListContent.OnClickListener listener, int headerLayoutId, int colorPrimary) {
        super(app, sessions, listener, headerLayoutId, colorPrimary);
    }

    @Override
    public int getItemViewType(IListContent listContent) {
        // instanceof also matches subclasses of Session.
        if (listContent instanceof Session) {
            return SessionViewHolder.VIEW_TYPE_SESSION;
        }
        return super.getItemViewType(listContent);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SessionViewHolder.VIEW_TYPE_SESSION) {
            View view = mInflater.inflate(R.layout.list_item_session, parent, false);
            // The holder takes the day flag before the location flag.
            return new SessionViewHolder(view, colorPrimary, showDay, showLocation);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public void setShowLocation(boolean show) {
        showLocation = show;
    }

    public void setShowDay(boolean show) {
        showDay = show;
    }
}

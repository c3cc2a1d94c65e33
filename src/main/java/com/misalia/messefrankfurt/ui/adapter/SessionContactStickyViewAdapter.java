/*
 * Extends the shared sticky-list adapter so SessionContact entries get their own view type and a
 * ContactViewHolder. That holder is built with the app, the primary colour and two display flags.
 * Any other content falls back to the base class.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.ContactViewHolder;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.SessionContact;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SessionContact}.
 */
public class SessionContactStickyViewAdapter extends ListContentStickyViewAdapter<SessionContact> {

    /**
     * These flags are read only when a contact holder is created. They must therefore be set
     * before rows are first laid out; holders that already exist keep the old values.
     */
    private boolean showCompany;
    private boolean showType;

    public SessionContactStickyViewAdapter(MesseFrankfurtApp app, List<SessionContact> contacts,
                                           IListContent.OnClickListener listener, int colorPrimary) {
        super(app, contacts, listener, R.layout.list_item_contact, colorPrimary);
    }

    @Override
    public int getItemViewType(IListContent listContent) {
        if (listContent instanceof SessionContact) {
            return ContactViewHolder.VIEW_TYPE_CONTACT;
        }
        return super.getItemViewType(listContent);
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ContactViewHolder.VIEW_TYPE_CONTACT) {
            // mInflater, mApplication and colorPrimary are inherited from the base adapter.
            View view = mInflater.inflate(R.layout.list_item_contact, parent, false);
            return new ContactViewHolder(mApplication, view, colorPrimary, showCompany, showType);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    public void setShowCompany(boolean showCompany) {
        this.showCompany = showCompany;
    }

    public void setShowType(boolean showType) {
        this.showType = showType;
    }
}

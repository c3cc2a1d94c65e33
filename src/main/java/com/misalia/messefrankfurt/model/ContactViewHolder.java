/*
 * Binds one contact entry of a list to its row views. The icon URL is loaded through the app into
 * the image, the subtitle goes to the country line and the title becomes the name. Company and
 * type are only known for SessionContact items; the constructor flags decide whether the company
 * line is filled and whether the type is appended to the name.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

public class ContactViewHolder extends ListItemViewHolder {

    public static final int VIEW_TYPE_CONTACT = 24;

    private final MesseFrankfurtApp mApplication;
    private final boolean mShowCompany;
    private final boolean mShowType;
    private final TextView mContactCompany;
    private final TextView mContactName;
    private final TextView mContactCountry;
    private final ImageView mContactImage;

    public ContactViewHolder(MesseFrankfurtApp app, View view, int viewType,
            boolean showCompany, boolean showType) {
        super(view, viewType);
        mApplication = app;
        mShowCompany = showCompany;
        mShowType = showType;
        mContactImage = (ImageView) view.findViewById(R.id.contactImage);
        mContactCompany = (TextView) view.findViewById(R.id.contactCompany);
        mContactName = (TextView) view.findViewById(R.id.contactName);
        mContactCountry = (TextView) view.findViewById(R.id.contactCountry);
    }

    @Override
    public void bindToItem(IListContent listContent, int position, IListContent.OnClickListener clickListener, boolean showSectionTitle) {
        // Passes false for showSectionTitle whatever the caller asked, so contact rows never show
        // a section title through the base class.
        super.bindToItem(listContent, position, clickListener, false);

        String logoUrl = listContent.getDisplayIconUrl();
        if (!TextUtils.isEmpty(logoUrl)) {
            mApplication.loadLogoInto(logoUrl, mContactImage);
        } else {
            // Clears the image so the view does not keep a logo from an earlier bind.
            mContactImage.setImageBitmap(null);
        }
        mContactCountry.setText(listContent.getDisplaySubTitle());

        String name = listContent.getDisplayTitle();
        String company = null;
        String type = null;
        if (listContent instanceof SessionContact) {
            company = ((SessionContact)listContent).getCompany();
            type = ((SessionContact)listContent).getType();
        }

        // Setting null also empties the line when the company is hidden or the item is not a
        // SessionContact.
        mContactCompany.setText(mShowCompany ? company : null);
        String nameText = name;
        // With type shown and non-empty, title T and type S give "T (S)"; otherwise the plain
        // title is used.
        if (mShowType && !TextUtils.isEmpty(type)) {
            nameText = String.format("%s (%s)", name, type);
        }
        mContactName.setText(nameText);
    }
}

/*
 * Lists exhibitors under sticky headers for the hall plan bottom sheet, hiding headers in two
 * cases and otherwise using the parent adapter's grouping.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.text.TextUtils;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.IListContent;

import java.util.List;

public class HallPlanBottomSheetExhibitorAdapter extends ListContentStickyViewAdapter {
    /**
     * Section value that marks items which should get no header.
     */
    public static final String NO_SECTION = "no_section";

    public HallPlanBottomSheetExhibitorAdapter(final MesseFrankfurtApp app, final List items, final IListContent.OnClickListener listener, final int layout, final int highlightTintColor) {
        super(app, items, listener, layout, highlightTintColor);
    }

    @Override
    public long getHeaderId(int position) {
        final IListContent item = getItem(position);
        // Because && binds tighter than ||, -1 is returned when the item's section equals
        // NO_SECTION or, for any item, when the list has fewer than two entries; for example, a
        // single exhibitor never gets a header.
        if ((item != null && !TextUtils.isEmpty(item.getSection())) && item.getSection().equals(NO_SECTION)
                || getItemCount() < 2) {
            return -1L;
        } else {
            return super.getHeaderId(position);
        }
    }

    @Override
    public boolean hasHeaders() {
        return true;
    }
}

/*
 * Watch-list entry for an exhibitor, identified by the pair of rewrite id and fair id.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

public class WatchListEntryExhibitor implements WatchListEntry {
    private final String rewriteId;
    private final String fairId;

    public WatchListEntryExhibitor(String rewriteId, String fairId) {
        this.rewriteId = rewriteId;
        this.fairId = fairId;
    }

    @Override
    public boolean equals(WatchListItem item) {
        if (item != null && item.getId() != null) {
            return TextUtils.equals(item.getId(), rewriteId) && TextUtils.equals(item.getFairId(), fairId);
        }
        return false;
    }

    @Override
    public String getId() {
        return rewriteId;
    }

    @Override
    public String getFairId() {
        return fairId;
    }
}

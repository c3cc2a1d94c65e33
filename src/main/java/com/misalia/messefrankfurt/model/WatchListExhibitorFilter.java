/*
 * Exhibitor filter for the watch list that keeps its sort order in slot 1 of the parent's indexed
 * sort orders and accepts a fixed set of order names.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;

import java.util.List;

/**
 * Filter for exhibitors on the watch list.
 */
public class WatchListExhibitorFilter
        extends ExhibitorFilter
        implements IWatchListFilter {
    @Override
    public void setSortOrder(String watchlistSortOrder) {
        super.setSortOrder(watchlistSortOrder, 1);
    }

    @Override
    public String getSortOrder() {
        return super.getSortOrder(1);
    }

    @Override
    public boolean isValidSortOrder(String sortOrder, int filter) {
        if (TextUtils.isEmpty(sortOrder)) {
            return false;
        }
        return  "name".equals(sortOrder) ||
                "country".equals(sortOrder) ||
                "location".equals(sortOrder) ||
                "relevance".equals(sortOrder) ||
                "special".equals(sortOrder) ||
                "individually".equals(sortOrder);
    }

    /**
     * Returns null when no application is given; otherwise the specials come from the
     * application's data model manager.
     */
    public List<IListContent> sortExhibitorsBySpecial(List<IListContent> loadedModels, final MesseFrankfurtApp application) {
        List<IListContent> listContentList = null;
        if (application != null) {
            listContentList = sortBySpecial(loadedModels, application.getDataModelManager().getSpecials());
        }
        return listContentList;
    }
}

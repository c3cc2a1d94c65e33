/*
 * Models a product for lists: the name is the display title, the first description image is the
 * icon, and sortKey, falling back to name, is the sort string. The video and download lists start
 * as immutable empty lists. Identifiers and names also have matching database column constants.
 */
package com.misalia.messefrankfurt.model;

import java.util.Collections;
import java.util.List;

/**
 * A data model class for products.
 */
public class Product extends AbstractBaseModel {

    public static final String TAG = "Product";

    public static final String TABLE_NAME = "product";
    public static final String INDEX_NAME = "idx_product";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SORT_KEY = "sortkey";
    public static final String COLUMN_NOVELTY = "novelty";

    private String id;
    private String name;
    private String specification;
    private String shortDescription;
    /**
     * Initialised to an empty Description, so getDescription does not return null unless the field
     * is replaced from outside.
     */
    private final Description description = new Description();
    private boolean novelty;
    /**
     * Collections.emptyList is immutable, so adding to the list returned by getVideo or
     * getDownload throws UnsupportedOperationException.
     */
    private final List<Video> video = Collections.emptyList();
    private final List<Download> download = Collections.emptyList();
    private String sortKey;
    private String deepLink;
    private String nextradeUrl;

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getDisplayIconUrl() {
        // With images [a, b] the icon is a; a null or empty image list gives null.
        if (description != null && description.getImages() != null && !description.getImages().isEmpty()) {
            return description.getImages().get(0);
        }
        return null;
    }

    @Override
    public String getSortString() {
        // A null sortKey falls back to name, but an empty sortKey is still used as is.
        return sortKey == null ? name : sortKey;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpecification() {
        return specification;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public Description getDescription() {
        return description;
    }

    public boolean isNovelty() {
        return novelty;
    }

    public String getSortKey() {
        return sortKey;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public List<Download> getDownload() {
        return download;
    }

    public List<Video> getVideo() {
        return video;
    }

    public String getNextradeUrl() {
        return nextradeUrl;
    }

    @Override
    public String getContentType() {
        return TAG;
    }
}

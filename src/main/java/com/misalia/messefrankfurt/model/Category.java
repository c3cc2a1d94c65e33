/*
 * Category is a fixed record of id, name, parent id and exhibitor count, plus a mutable list of
 * children through which callers link categories into a tree with addChild.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class Category {

    public static final String TAG = "Category";

    public static final String TABLE_NAME = "category";

    public static final String INDEX_NAME = "idx_category";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARENT_ID = "parentId";
    public static final String COLUMN_EXHIBITORS = "exhibitors";

    private final String id;
    private final String name;
    private final String parentId;
    private final long exhibitors;

    /**
     * Transient, so serialization leaves it out; created on demand by getChilds.
     */
    private transient List<Category> mChilds;

    public Category(String id, String name, String parent, long exhibitors) {
        this.id = id;
        this.name = name;
        this.parentId = parent;
        this.exhibitors = exhibitors;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public long getExhibitorCount() {
        return exhibitors;
    }

    public void addChild(Category data) {
        getChilds().add(data);
    }

    /**
     * Creates the list on first use and returns the live list, so additions through it change this
     * category.
     */
    public List<Category> getChilds() {
        if (mChilds == null) {
            mChilds = new ArrayList<>();
        }
        return mChilds;
    }

    /**
     * Reads the field directly, so checking does not allocate a list; false both before any child
     * is added and after getChilds made an empty one.
     */
    public boolean hasChilds() {
        return mChilds != null && mChilds.size() > 0;
    }
}

/*
 * List entry for rows that are not plain data items, such as loading, sort, filter or sync rows,
 * identified by a type string fixed at construction. It may wrap another IListContent and then
 * forwards title, subtitle, icon, sort string, id and query matching to it; without a wrapped item
 * it falls back to its own title. It also carries sync state (finished, syncing, size) and an
 * optional location and parent item for the views that display it.
 */
package com.misalia.messefrankfurt.model;

public class SpecialListContent implements IListContent {

	private final String type;
	/**
	 * Transient, like mSection and parentItem, so these fields are excluded when the object is
	 * serialized.
	 */
	private transient IListContent item;
	protected String title;
	protected String subTitle;
    private boolean syncFinished = false;
    private boolean isSyncing = false;
    /**
     * SyncViewHolder uses this as the row height in pixels while the sync is not finished.
     */
    private int size;

	public static final String LOADING = "Loading";
    public static final String TOP_GROUNDPLAN = "TopGroundplan";
	public static final String TOP_BUTTON_SORT = "TopButtonSort";
	public static final String TOP_NEWS_FILTER = "NewsFilter";
    public static final String TOP_EXHIBITOR = "TopExhibitor";
    public static final String TOP_PRODUCT = "TopProduct";
    public static final String TOP_SYNCING = "Syncing";

	private transient String mSection;

    private Exhibitor.Location location;
    private transient IListContent parentItem;

	/**
	 * Wraps an existing item; display values come from it until setItem replaces it.
	 */
	public SpecialListContent(IListContent item, String type) {
		this.item = item;
		this.type = type;
	}

	public SpecialListContent(String type) {
		this.type = type;
	}

	public SpecialListContent(String title, String type) {
		this.title = title;
		this.type = type;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setItem(IListContent item) {
		this.item = item;
	}

	@Override
	public IListContent getItem() {
		return item;
	}

	@Override
	public String getContentType() {
		return type;
	}

	@Override
	public String getDisplayTitle() {
		if (item != null) {
			return item.getDisplayTitle();
		}
		return title;
	}

	@Override
	public String getDisplaySubTitle() {
		// An explicitly set subtitle wins over the wrapped item's subtitle.
		if (subTitle != null) {
			return subTitle;
		} else if (item != null) {
			return item.getDisplaySubTitle();
		} else {
			return null;
		}
	}

	@Override
	public String getDisplayIconUrl() {
		if (item != null) {
			return item.getDisplayIconUrl();
		} else {
			return null;
		}
	}

	@Override
	public String getSortString() {
		if (item != null) {
			return item.getSortString();
		}
		return null;
	}

	@Override
	public String getId() {
		if (item != null) {
			return item.getId();
		}
		return null;
	}

	@Override
	public String getSyncKey() {
		// Same as the id, so it is null when no item is wrapped.
		return getId();
	}

	@Override
	public boolean matches(String query) {
		// The sort button row stays visible whatever the query.
		if (TOP_BUTTON_SORT.equals(type)) {
			return true;
		}

		boolean itemMatches = true;
		if (item != null) {
			itemMatches = item.matches(query);
		} else {
			// The query is matched literally against any part of the title.
			itemMatches = title != null && title.contains(query);
		}

		return itemMatches;
	}

	@Override
	public String getSection() {
		return mSection;
	}

	@Override
	public void setSection(String section) {
		mSection = section;
	}

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSyncFinished(boolean finished){
        this.syncFinished = finished;
    }

    public boolean isSyncFinished(){
        return syncFinished;
    }

    public void setIsSyncing(boolean value){
        isSyncing = value;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setLocation(Exhibitor.Location location){
        this.location = location;
    }

    public Exhibitor.Location getLocation(){
        return location;
    }

    public IListContent getParentItem() {
        return parentItem;
    }

    public void setParentItem(IListContent parentItem) {
        this.parentItem = parentItem;
    }
}

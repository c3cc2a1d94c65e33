/*
 * Model for a special entry with id, name, icon, link and fair id, plus column and table name
 * constants for storing it. As list content it shows its name as the title and its icon as the
 * icon URL, and it reports the constant TAG as its content type.
 */
package com.misalia.messefrankfurt.model;

public class Special extends AbstractBaseModel {

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_ICON = "icon";
	public static final String COLUMN_LINK = "link";
	public static final String COLUMN_FAIR_ID = "fairId";

	public static final String TABLE_NAME = "special";
	public static final String TAG = "Special";

	private String id;
	private String name;
	private String icon;
	private String link;
	private String fairId;

	/**
	 * The no-argument constructor leaves every field null.
	 */
	public Special() {
	}

	public Special(String id, String name, String icon, String link, String fairId) {
		this.id = id;
		this.name = name;
		this.icon = icon;
		this.link = link;
		this.fairId = fairId;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getLink() {
		return link;
	}

	public String getFairId() {
		return fairId;
	}

	@Override
	public String getDisplayTitle() {
		return name;
	}

	@Override
	public String getDisplayIconUrl() {
		return icon;
	}

	@Override
	public String getContentType() {
		return TAG;
	}

}

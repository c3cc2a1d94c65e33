/*
 * Common contract for list rows: id and sync key, display texts and icon, a sort string with a
 * settable section header, content type, an optional wrapped item and text matching.
 * OnClickListener receives row clicks, with or without a title and URL.
 */
package com.misalia.messefrankfurt.model;

public interface IListContent {

	String getId();
	String getSyncKey();
	String getDisplayTitle();
	String getDisplaySubTitle();
	String getDisplayIconUrl();
	String getSortString();
	String getSection();
	void setSection(String section);
	String getContentType();
	IListContent getItem();
	boolean matches(String expression);

	interface OnClickListener {
		void onListContentClick(IListContent item);
		void onListContentClick(String title, String url, IListContent item);
	}
}

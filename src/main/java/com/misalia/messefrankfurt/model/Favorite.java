/*
 * Wraps a list content item as a favourite, copying its id and display title when created.
 */
package com.misalia.messefrankfurt.model;

public class Favorite extends SpecialListContent {
	private final String id;
	private String type;
	
	public Favorite(IListContent content, String favoriteType) {
		super(content, favoriteType);
		id = content.getId();
		title = content.getDisplayTitle();
	}
}

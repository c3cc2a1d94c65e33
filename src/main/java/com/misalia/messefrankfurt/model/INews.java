/*
 * News-style list item adding type, link, categories, picture, description and a user-content
 * flag.
 */
package com.misalia.messefrankfurt.model;

import java.util.List;

public interface INews extends IListContent {

	boolean isUserContent();
	String getType();
	String getLink();
	List<String> getCategories();
	String getPicture();
	String getDisplayDescription();
}

/*
 * Sort-order contract: implementers store one of the SORT_BY_* strings through setSortOrder and
 * return it from getSortOrder.
 */
package com.misalia.messefrankfurt.model;

public interface IWatchListFilter {

	String SORT_BY_INDIVIDUALLY = "individually";
	String SORT_BY_NAME = "name";
	String SORT_BY_LOCATION = "location";
	String SORT_BY_TIME = "time";
	String SORT_BY_RELEVANCE = "relevance";
	String SORT_BY_COUNTRY = "country";
	String SORT_BY_SPECIAL = "special";

	void setSortOrder(String sortBy);
	String getSortOrder();
}

/*
 * Sorts job-offer lists in place and gives each entry a section header taken from the first
 * alphanumeric part of its sort key. sortByName orders by title and expects ExhibitorDownload
 * entries; sortByExhibitor orders by getSortString. The stored sort order is kept for callers and
 * neither sort method reads it.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class JobOffersFilter {

	public static final String SORT_BY_AZ = "az";
	public static final String SORT_BY_EXHIBITOR = "exhibitor";
	
	private String mSortOrder = SORT_BY_AZ;

	public void setSortOrder(String sortBy) {
		mSortOrder = sortBy;
	}

	public String getSortOrder() {
		return mSortOrder;
	}

	/**
	 * Null or empty lists are returned unchanged; otherwise every non-null entry must be an
	 * ExhibitorDownload, or the comparator's cast throws ClassCastException.
	 */
	public List<INews> sortByName(List<INews> results) {
		if (results != null && !results.isEmpty()) {
			// entries are expected to be ExhibitorDownload items
			Collections.sort(results, new Comparator<INews>() {
				@Override
				public int compare(INews lhs, INews rhs) {
					ExhibitorDownload left = (ExhibitorDownload) lhs;
					ExhibitorDownload right = (ExhibitorDownload) rhs;
					if (left == right) {
						return 0;
					}
					// Null entries sort before all others.
					if (left == null) {
						return -1;
					}
					left.getTitle();
					if (right == null) {
						return 1;
					}
					return SortUtils.compareTextNormalized(left.getTitle(), right.getTitle());
				}
			});
			for (IListContent item : results) {
				if (item instanceof ExhibitorDownload) {
					ExhibitorDownload exhibitor = (ExhibitorDownload) item;
					String name = exhibitor.getTitle();
					// Upper-casing with Locale.US keeps headers independent of the device locale;
					// an empty or null title gets an empty section.
					item.setSection(TextUtils.isEmpty(name) ? "" : SortUtils.getFirstAlphanumeric(name).toUpperCase(Locale.US));
				}
			}
		}
		return results;
	}

	public List<INews> sortByExhibitor(List<INews> results) {
		if (results != null && !results.isEmpty()) {
			Collections.sort(results, new Comparator<IListContent>() {
				@Override
				public int compare(IListContent o1, IListContent o2) {
					// Orders by each item's sort string with SortUtils' normalized text
					// comparison; a null item sorts first.
					return o1 == null ? -1 : o2 == null ? 1 : SortUtils.compareTextNormalized(o1.getSortString(), o2.getSortString());
				}
			});
			for (IListContent item : results) {
				String sort = item.getSortString();
				item.setSection(TextUtils.isEmpty(sort) ? "" : SortUtils.getFirstAlphanumeric(sort).toUpperCase(Locale.US));
			}
		}
		return results;
	}
}

/*
 * Gives model classes default list behaviour: the sync key comes from getId, the sort string from
 * the display title, a section letter is derived and cached, filtering matches the title's words,
 * and icon and subtitle default to null.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AbstractBaseModel implements IListContent {
	protected transient String mSection;

	/**
	 * Splits on semicolons, so "a;b" gives [a, b]; null or empty input gives an immutable empty
	 * list, and a split result has a fixed size.
	 */
	protected List<String> toStringList(String value) {
		List<String> categoryIds = Collections.emptyList();
		if (!TextUtils.isEmpty(value)) {
			categoryIds = Arrays.asList(TextUtils.split(value, ";"));
		}
		return categoryIds;
	}

	@Override
	public String getSyncKey() {
		return getId();
	}

	@Override
	public String getSortString() {
		return getDisplayTitle();
	}

	@Override
	public String getSection() {
		// Cached after the first non-empty sort string; while that string is empty the section
		// stays null and is recomputed on each call.
		if (mSection == null) {
			String sortVal = getSortString();
			if (!TextUtils.isEmpty(sortVal)) {
				mSection = SortUtils.getFirstAlphanumeric(sortVal).toUpperCase(
						Locale.US);
			}
		}
		return mSection;
	}

	@Override
	public void setSection(String section) {
		mSection = section;
	}

	@Override
	public boolean matches(String filter) {
		return filter != null
				&& getDisplayTitle() != null
				&& SortUtils.containsNormalized(filter,
						SortUtils.splitWords(getDisplayTitle()));
	}

	@Override
	public String getDisplayIconUrl() {
		return null;
	}

	@Override
	public String getDisplaySubTitle() {
		return null;
	}

	@Override
	public IListContent getItem() {
		return this;
	}
}
